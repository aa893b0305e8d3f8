/*
 * Snapshot of the last submission to the ticket service as a phase, a progress value and a
 * message, starting from the shared IDLE value.
 */
package evo.systems.report.ticket;

/**
 * Stav posledního odeslání do tiketové služby: fáze, průběh a zpráva.
 */
public record TicketOperation(Phase phase, float progress, String message) {

    public static final TicketOperation IDLE = new TicketOperation(Phase.IDLE, 0F, "");

    /** Je něco v letu – odesílání nebo nahrávání. */
    public boolean busy() {
        // Only SENDING and UPLOADING count as busy; IDLE, DONE and FAILED do not.
        return this.phase == Phase.SENDING || this.phase == Phase.UPLOADING;
    }

    public enum Phase {

        IDLE,
        SENDING,
        UPLOADING,
        DONE,
        FAILED
    }
}
