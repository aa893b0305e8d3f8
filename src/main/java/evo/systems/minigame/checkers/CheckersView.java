/*
 * Carries one seat's checkers state, filled either by CheckersRules.view or by CheckersCodec.parse
 * from a message, and can rebuild a CheckersBoard from it.
 */
package evo.systems.minigame.checkers;

import evo.systems.minigame.GameView;
import evo.systems.minigame.Outcome;

/** The state of a checkers game from one player's perspective: the board plus the game
 * status the UI shows. */
public record CheckersView(
        int[] board,
        int me,
        int side,
        int[] last,
        String reason,
        boolean myTurn,
        long deadlineMillis,
        long turnMillis,
        int myWins,
        int opponentWins,
        Outcome outcome,
        int version) implements GameView {

    /** Rebuilds a board position from this view's board and side to move. */
    public CheckersBoard position() {
        // Only board and side feed the rebuilt position; last, reason and the match fields play no
        // part.
        return CheckersBoard.position(board, side);
    }
}
