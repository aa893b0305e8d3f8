/*
 * Picks a reply for the side to move by iterative-deepening negamax with alpha-beta pruning over
 * copied boards, leaving the caller's board untouched. choose builds a fresh instance, so the
 * deadline and aborted flag belong to that one search. search orders the root moves, negamax
 * recurses, and evaluate scores quiet leaves. An abort anywhere unwinds with zeros that the root
 * discards, keeping the previous depth's choice.
 */
package evo.systems.minigame.checkers;

import java.util.List;

/**
 * Negamax with alpha-beta over {@link CheckersBoard} positions: material
 * (king 3x man) plus a small advancement bonus and centre control, searched
 * iteratively — depth 1 first, then deeper, so a time budget can abort
 * cleanly and return the deepest completed pass.
 */
public final class CheckersAi {

    /** Iterative-deepening ceiling in plies. */
    private static final int MAX_DEPTH = 8;
    /** Hard time budget for one search. Iterative deepening plays its deepest
     *  finished depth when the budget lands mid-search. */
    private static final long TIME_BUDGET_NANOS = 600_000_000L;
    /** Terminal score scale; the ply is subtracted so the search prefers the
     *  nearest win and the farthest loss. */
    private static final int WIN_SCORE = 100_000;
    /**
     * Larger than any reachable score; used as the open bound of each search window.
     */
    private static final int INFINITY = 1_000_000;

    private static final int MAN_VALUE = 100;
    private static final int KING_VALUE = 300;
    /** Per-row advancement bonus for men. */
    private static final int ADVANCE_BONUS = 4;
    /** Small centre bonus. */
    private static final int CENTER_BONUS = 6;
    private static final int CENTER_LOW = 2;
    private static final int CENTER_HIGH = 5;

    /**
     * Set once per search; aborted is never cleared, so once the deadline passes every remaining
     * depth exits at once.
     */
    private long deadline;
    private boolean aborted;

    private CheckersAi() {
    }

    /** The AI's reply, or null when there is no legal move.
     *  The board is not mutated. */
    public static CheckersMove choose(CheckersBoard board) {
        return new CheckersAi().search(board);
    }

    private CheckersMove search(CheckersBoard board) {
        deadline = System.nanoTime() + TIME_BUDGET_NANOS;
        List<CheckersMove> moves = board.legalMoves();
        // No legal move returns null, and a single legal move is returned without searching.
        if (moves.isEmpty()) return null;
        if (moves.size() == 1) return moves.get(0);

        // If even depth 1 aborts, the first generated move is played.
        CheckersMove best = moves.get(0);
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            CheckersMove depthBest = null;
            int depthScore = -INFINITY;
            // Search the remembered best move first so alpha-beta prunes more.
            if (best != null) {
                moves.remove(best);
                moves.add(0, best);
            }
            for (CheckersMove move : moves) {
                CheckersBoard child = board.copy();
                child.makeMove(move);
                // The child window is (-INFINITY, -depthScore): once a move scoring s is known,
                // later moves only need to show they beat s. Example: if the first move scores 40,
                // the next child is searched with beta -40.
                int score = -negamax(child, depth - 1, -INFINITY, -depthScore, 1);
                if (aborted) break;
                if (depthBest == null || score > depthScore) {
                    depthBest = move;
                    depthScore = score;
                }
            }
            if (aborted) break;          // keep the deepest COMPLETED pass
            best = depthBest;
            // Terminal scores count down from WIN_SCORE by ply, so any root score of at least
            // 99,992 is a win within the horizon that deeper passes cannot improve.
            if (depthScore >= WIN_SCORE - MAX_DEPTH) break;  // forced win found
        }
        return best;
    }

    /** Negamax score from the perspective of the side to move. */
    private int negamax(CheckersBoard board, int depth, int alpha, int beta, int ply) {
        if (System.nanoTime() > deadline) {
            aborted = true;
            return 0;
        }
        List<CheckersMove> moves = board.legalMoves();
        if (moves.isEmpty()) {
            // The side to move is blocked or out of pieces: it LOSES now.
            // Prefer the slowest loss (deeper ply -> closer to zero).
            return -(WIN_SCORE - ply);
        }
        // Search continues past depth zero while captures are pending, since legalMoves then holds
        // only jumps; depth runs negative through a capture line, and only quiet positions are
        // evaluated.
        if (depth <= 0 && moves.get(0).captured().length == 0) {
            return evaluate(board);
        }
        for (CheckersMove move : moves) {
            CheckersBoard child = board.copy();
            child.makeMove(move);
            int score = -negamax(child, depth - 1, -beta, -alpha, ply + 1);
            if (aborted) return 0;
            // Fail-hard cutoff: the opponent already has a better option higher up, so the
            // remaining moves are skipped.
            if (score >= beta) return beta;
            if (score > alpha) alpha = score;
        }
        return alpha;
    }

    /** Static evaluation from the perspective of the side to move. */
    private static int evaluate(CheckersBoard board) {
        int total = 0;
        for (int sq = 0; sq < CheckersBoard.SQUARES; sq++) {
            int piece = board.board[sq];
            if (piece == 0) continue;
            int color = CheckersBoard.colorOf(piece);
            int row = CheckersBoard.rowOf(sq);
            int col = CheckersBoard.colOf(sq);
            int value;
            if (Math.abs(piece) == CheckersBoard.KING) {
                value = KING_VALUE;
            } else {
                // A man advances toward its promotion row.
                int forward = color == CheckersBoard.WHITE ? row : 7 - row;
                value = MAN_VALUE + forward * ADVANCE_BONUS;
            }
            // The centre is rows and columns 2 to 5.
            if (col >= CENTER_LOW && col <= CENTER_HIGH && row >= CENTER_LOW && row <= CENTER_HIGH) {
                value += CENTER_BONUS;
            }
            total += color == CheckersBoard.WHITE ? value : -value;
        }
        // The sum is WHITE minus BLACK, flipped when BLACK is to move.
        return board.turn == CheckersBoard.WHITE ? total : -total;
    }
}
