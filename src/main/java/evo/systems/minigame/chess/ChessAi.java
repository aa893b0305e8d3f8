/*
 * Picks a reply for the side to move by iterative-deepening negamax with alpha-beta pruning over
 * copied boards, leaving the caller's board untouched. choose builds a fresh instance, so the
 * deadline and aborted flag belong to that one search. Captures are searched first; an abort
 * anywhere unwinds with zeros that the root discards, keeping the previous depth's choice.
 */
package evo.systems.minigame.chess;

import java.util.Comparator;
import java.util.List;

/**
 * Negamax with alpha-beta over {@link ChessBoard} positions: material plus a small bonus for
 * central squares and for advanced pawns, searched iteratively so a time budget can abort cleanly
 * and return the deepest completed pass.
 */
public final class ChessAi {

    /** Iterative-deepening ceiling in plies. */
    private static final int MAX_DEPTH = 4;
    /** Hard time budget for one search. */
    private static final long TIME_BUDGET_NANOS = 600_000_000L;
    /** Mate score scale; the ply is subtracted so the search prefers the nearest mate. */
    private static final int WIN_SCORE = 100_000;
    private static final int INFINITY = 1_000_000;
    /** Piece values indexed by piece type (pawn 1 to king 6). */
    private static final int[] VALUES = {0, 100, 320, 330, 500, 900, 0};
    private static final int CENTER_BONUS = 10;
    private static final int ADVANCE_BONUS = 5;

    private long deadline;
    private boolean aborted;

    private ChessAi() {
    }

    /** The AI's reply, or null when there is no legal move. The board is not mutated. */
    public static ChessMove choose(ChessBoard board) {
        return new ChessAi().search(board);
    }

    private ChessMove search(ChessBoard board) {
        deadline = System.nanoTime() + TIME_BUDGET_NANOS;
        List<ChessMove> moves = ordered(board, board.legalMoves());
        if (moves.isEmpty()) return null;
        if (moves.size() == 1) return moves.get(0);

        ChessMove best = moves.get(0);
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            ChessMove depthBest = null;
            int depthScore = -INFINITY;
            // Search the remembered best move first so alpha-beta prunes more.
            moves.remove(best);
            moves.add(0, best);
            for (ChessMove move : moves) {
                ChessBoard child = board.copy();
                child.makeMove(move);
                int score = -negamax(child, depth - 1, -INFINITY, -depthScore, 1);
                if (aborted) break;
                if (depthBest == null || score > depthScore) {
                    depthBest = move;
                    depthScore = score;
                }
            }
            if (aborted) break;          // keep the deepest completed pass
            best = depthBest;
            if (depthScore >= WIN_SCORE - MAX_DEPTH) break;  // forced mate found
        }
        return best;
    }

    /** Negamax score from the perspective of the side to move. */
    private int negamax(ChessBoard board, int depth, int alpha, int beta, int ply) {
        if (System.nanoTime() > deadline) {
            aborted = true;
            return 0;
        }
        List<ChessMove> moves = board.legalMoves();
        if (moves.isEmpty()) {
            // Mated loses, the later the better; stalemate is a draw.
            return board.inCheck() ? -(WIN_SCORE - ply) : 0;
        }
        if (depth <= 0) {
            return evaluate(board);
        }
        for (ChessMove move : ordered(board, moves)) {
            ChessBoard child = board.copy();
            child.makeMove(move);
            int score = -negamax(child, depth - 1, -beta, -alpha, ply + 1);
            if (aborted) return 0;
            if (score >= beta) return beta;
            if (score > alpha) alpha = score;
        }
        return alpha;
    }

    /** Captures of the most valuable piece first, then promotions, then the rest. */
    private static List<ChessMove> ordered(ChessBoard board, List<ChessMove> moves) {
        moves.sort(Comparator.comparingInt(move -> -(VALUES[Math.abs(board.board[move.to()])] + VALUES[move.promo()])));
        return moves;
    }

    /** Static evaluation from the perspective of the side to move. */
    private static int evaluate(ChessBoard board) {
        int total = 0;
        for (int sq = 0; sq < ChessBoard.SQUARES; sq++) {
            int piece = board.board[sq];
            if (piece == 0) continue;
            int type = Math.abs(piece);
            int color = ChessBoard.colorOf(piece);
            int rank = ChessBoard.rankOf(sq);
            int file = ChessBoard.fileOf(sq);
            int value = VALUES[type];
            // The centre is ranks and files 2 to 5; kings stay out of it.
            if (type != ChessBoard.KING && rank >= 2 && rank <= 5 && file >= 2 && file <= 5) value += CENTER_BONUS;
            if (type == ChessBoard.PAWN) value += (color == ChessBoard.WHITE ? rank - 1 : 6 - rank) * ADVANCE_BONUS;
            total += color == ChessBoard.WHITE ? value : -value;
        }
        return board.turn == ChessBoard.WHITE ? total : -total;
    }
}
