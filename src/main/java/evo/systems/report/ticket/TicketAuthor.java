/*
 * Maps the short wire keys user, dev and system to author constants; of falls back to SYSTEM for
 * any other text, including null.
 */
package evo.systems.report.ticket;

public enum TicketAuthor {

    USER("user"),
    DEVELOPER("dev"),
    SYSTEM("system");

    private final String key;

    TicketAuthor(String key) {
        this.key = key;
    }

    public static TicketAuthor of(String value) {
        for (TicketAuthor author : values()) {
            if (author.key.equals(value)) {
                return author;
            }
        }
        return SYSTEM;
    }
}
