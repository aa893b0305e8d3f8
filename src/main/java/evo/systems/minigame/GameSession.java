/*
 * Common contract the play screen drives for every mini-game session: it reads stage and view each
 * frame, calls tick once per frame to advance clocks or network polls, and forwards the player's
 * moves, rematch and leave requests. Implementations cover a same-client bot match,
 * server-synchronised play and a matchmaking wait that never has a view.
 */
package evo.systems.minigame;

/** The play screen's view of any turn-based mini-game, local or remote. */
public interface GameSession<V extends GameView, M> {

    /** Whether the session is waiting, in play, or done. */
    enum Stage { WAITING, PLAYING, CLOSED }

    GameKind kind();

    Stage stage();

    /** The current per-seat view, or null when there is none. */
    V view();

    /** The opponent's username, or null until matched. */
    String opponentName();

    /** Whether the opponent is the built-in bot. */
    boolean opponentBot();

    /** Whether this player asked for a rematch of the finished game. */
    boolean rematchRequested();

    /** Whether the opponent asked for a rematch of the finished game. */
    boolean opponentWantsRematch();

    /** Whether a request is in flight. */
    boolean busy();

    /** Plays a move. */
    void submit(M move);

    /** Asks for a rematch of the finished game. */
    void rematch();

    /**
     * Per-frame pump; {@code fullscreen} tells whether the game is rendering
     * fullscreen.
     */
    void tick(boolean fullscreen);

    /** Leaves the game. */
    void leave();

    /** The player's rating in this game, or null when the kind is unrated. */
    default Rating rating() {
        // Unrated by default; only a session that overrides this reports a rating.
        return null;
    }
}
