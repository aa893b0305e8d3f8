/*
 * Read-only per-seat game snapshot; the default methods derive the finished flag and the countdown
 * bar share from the outcome, deadline and budget.
 */
package evo.systems.minigame;

/** The per-seat snapshot of a game that the play screen renders. */
public interface GameView {

    /** The seat to move is the local player. */
    boolean myTurn();

    /** The instant (epoch millis) the mover's clock expires; 0 for unlimited. */
    long deadlineMillis();

    /** The per-turn budget in milliseconds; 0 for unlimited. */
    long turnMillis();

    int myWins();

    int opponentWins();

    /** How the finished game ended, or {@link Outcome#NONE} while in play. */
    Outcome outcome();

    /** A change counter, used as a cache key for re-rendering. */
    int version();

    default boolean finished() {
        return outcome() != Outcome.NONE;
    }

    /**
     * The 0..1 remaining share of the mover's turn, for the countdown bar; 0 for
     * unlimited.
     */
    default float timeLeftFraction(long nowMillis) {
        long total = turnMillis();
        if (total <= 0) {
            return 0F;
        }
        // Remaining time over the budget, clamped to 0..1: with a 30000 ms budget and 7500 ms left
        // it gives 0.25, and a passed deadline gives 0 rather than a negative share.
        return Math.max(0F, Math.min(1F, (deadlineMillis() - nowMillis) / (float) total));
    }
}
