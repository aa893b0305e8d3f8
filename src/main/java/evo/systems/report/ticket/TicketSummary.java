package evo.systems.report.ticket;

/**
 * One row of the ticket list.
 */
public record TicketSummary(
        String id,
        int number,
        String title,
        TicketStatus status,
        long createdAt,
        long updatedAt,
        int unread,
        int messages,
        String preview,
        TicketAuthor previewAuthor) {
}
