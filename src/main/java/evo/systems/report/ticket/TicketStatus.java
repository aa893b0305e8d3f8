/*
 * Lists ticket statuses, each with its wire key and a display label.
 */
package evo.systems.report.ticket;

/** A ticket's status; the key is its wire value, unknown keys map to DELIVERED. */
public enum TicketStatus {

    DELIVERED("delivered", "Delivered"),
    IN_PROGRESS("in_progress", "In progress"),
    CLOSED("closed", "Closed");

    private final String key;
    private final String label;

    TicketStatus(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    /**
     * Matches by exact key with a linear scan; a null, empty or unknown key falls back to
     * DELIVERED instead of throwing.
     */
    public static TicketStatus of(String key) {
        for (TicketStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return DELIVERED;
    }
}
