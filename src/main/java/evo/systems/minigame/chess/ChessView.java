/*
 * Carries one seat's chess state, filled either by ChessRules.view or by ChessCodec.parse, and can
 * rebuild a ChessBoard from it.
 */
package evo.systems.minigame.chess;

import evo.systems.minigame.GameView;
import evo.systems.minigame.Outcome;

/** The state of a chess game from one player's perspective: the board plus the game status
 * the UI shows, including the castling rights, the en-passant square and whether the side to move is
 * in check. */
public record ChessView(
        int[] board,
        int me,
        int side,
        int castling,
        int ep,
        int[] last,
        boolean check,
        String reason,
        boolean myTurn,
        long deadlineMillis,
        long turnMillis,
        int myWins,
        int opponentWins,
        Outcome outcome,
        int version) implements GameView {

    /** Rebuilds a board position from this view's board, side to move, castling rights and en-passant square. */
    public ChessBoard position() {
        // Only board, side, castling and ep feed the rebuilt position; last, check, reason and the
        // match fields play no part.
        return ChessBoard.position(board, side, castling, ep);
    }
}
