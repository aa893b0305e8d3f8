package evo.systems.minigame;

/**
 * The mutable game state machine a rules engine supplies to
 * {@link LocalGameSession}: it advances through {@link #apply} on each legal move
 * and snapshots per-seat views. Seats are 0 (the human) and 1 (the bot). The bot
 * reads a {@linkplain #snapshot copy} off the render thread.
 *
 * @param <V> the per-seat view type
 * @param <M> the move type
 */
public interface GameRules<V extends GameView, M> {

    /** The seat to move. */
    int actor();

    /** Applies a move for {@code seat}; false when illegal. */
    boolean apply(int seat, M move);

    /** Whether the game has ended. */
    boolean over();

    /**
     * The result: {@code 0} or {@code 1}, {@link #DRAW}, or {@link #NO_WINNER}.
     */
    int winner();

    /** The mover's per-turn budget in milliseconds, or 0 for unlimited. */
    long turnMillis();

    /** Resolves the game on the mover's clock expiring. */
    void timeout();

    /** A copy for a bot to search off the render thread. */
    GameRules<V, M> snapshot();

    /** Lets a bot choose {@code seat}'s move from this state. */
    M botMove(int seat);

    /** The view of this state relative to seat {@code me}. */
    V view(int me, long deadlineMillis, int myWins, int oppoWins, int version);

    /** A fresh rules instance for the next round. */
    GameRules<V, M> next();

    /** Result sentinel: no winner. */
    int NO_WINNER = -1;
    /** Result sentinel: a draw. */
    int DRAW = 2;
}
