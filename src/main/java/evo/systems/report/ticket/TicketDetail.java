/*
 * A ticket's full view, combining its summary, the ordered history of status changes and the
 * message thread, with a lookup for when a status was reached.
 */
package evo.systems.report.ticket;

import java.util.List;

/**
 * Velká forma tiketu: souhrn, celá historie změn stavu a vlákno zpráv.
 */
public record TicketDetail(TicketSummary summary, List<TicketStatusChange> history,
                           List<TicketMessage> thread) {

    /**
     * Nejzazší zaznamenaný okamžik, kdy tiket dosáhl daného stavu, nebo
     * {@code 0}, pokud takový krok v historii nenajde.
     */
    public long reachedAt(TicketStatus status) {
        // Every matching step overwrites the result, so with two matching steps at 100 and then 50
        // the answer is 50, the last in list order rather than the largest, and 0 when none match.
        long at = 0L;
        for (TicketStatusChange change : this.history) {
            if (change.status() == status) {
                at = change.at();
            }
        }
        return at;
    }
}
