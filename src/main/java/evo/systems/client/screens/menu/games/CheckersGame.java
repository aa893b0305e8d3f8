/*
 * Plays checkers on the shared board and turns clicks into submitted CheckersMove objects. sync
 * runs when a new view arrives: it lays the board out from the player's side, drops the selection
 * and, when the last move changed, starts the slide animation and records the captured pieces to
 * fade. legal caches the legal moves per view instance and sets the capturing flag; render, click
 * and status all go through it. Selecting a piece and then clicking squares builds a prefix that
 * walks a move's path one hop at a time until it matches a whole move, which is then submitted.
 */
package evo.systems.client.screens.menu.games;

import evo.systems.minigame.GameSession;
import evo.systems.minigame.checkers.CheckersMove;
import evo.systems.minigame.checkers.CheckersView;

import java.util.Arrays;
import java.util.List;

/// Checkers on the shared board renderer.
///
/// Captures are mandatory: when any capture is legal, destinations are shown
/// as rings instead of dots. Multi step captures show their accumulated path
/// on the board.
final class CheckersGame extends BoardGame<CheckersView, CheckersMove> {
    /**
     * Highlight for the squares already clicked in a multi step capture.
     */
    private static final int PATH = 0x6651C26B;

    private static final float DOT_RADIUS = 5, RING_INSET = 2;

    // Atlas columns of the man and king sprites.
    private static final int MAN_COLUMN = 6, KING_COLUMN = 7;

    private static final String STATUS_MOVE = "Your move";

    private static final String STATUS_CAPTURE = "Capture is mandatory";

    private static final String STATUS_CONTINUE = "Keep capturing";

    /**
     * Format pattern filled with the opponent's name through CachedText.
     */
    private static final String STATUS_THINKING = "%s is thinking...";

    private static final String PLAYS_WHITE = "plays white";

    private static final String PLAYS_BLACK = "plays black";

    private static final String DETAIL_BLOCKED = "No moves left";

    private static final String DETAIL_QUIET = "40 moves without a capture";

    private static final String DETAIL_TIME = "On time";

    /// Legal moves of the last view they were computed for.
    private CheckersView legalFor;

    /**
     * Empty when it is not this player's turn.
     */
    private List<CheckersMove> legal = List.of();

    /**
     * Taken from the first legal move only; with captures mandatory, one capturing move means
     * every legal move captures.
     */
    private boolean capturing;

    /// Selected piece and the accumulated capture prefix.
    private int selected = NONE;

    /**
     * Path squares clicked so far after selecting, matched from index 0 of move.path(); empty when
     * no hop is chosen.
     */
    private int[] prefix = new int[0];

    /// Squares of the pieces the last move captured.
    private final int[] fading = new int[SQUARES];

    /**
     * Number of valid entries in fading and fadingPieces; at most SQUARES, which is the size of
     * both arrays.
     */
    private int fadingCount;

    /// Pieces the in-flight move captured, fading out during it.
    private final int[] fadingPieces = new int[SQUARES];

    /// Opponent thinking status.
    private final CachedText thinking = new CachedText(STATUS_THINKING);

    CheckersGame(GameKit kit) { super(kit); }

    @Override
    void reset() {
        // Clears selection, move cache, fades and animation so nothing carries over into a new
        // game.
        selected = NONE;
        prefix = new int[0];
        legalFor = null;
        legal = List.of();
        fadingCount = 0;
        clearAnimation();
    }

    @Override
    boolean sync(GameSession<CheckersView, CheckersMove> session, CheckersView view, CheckersView previous) {
        // Player 1 sees the board flipped.
        layoutBoard(view.me() == 1);
        selected = NONE;
        prefix = new int[0];
        int[] last = view.last();
        // No animation for the first view or when the last move is unchanged; Arrays.equals also
        // accepts a null previous.last().
        boolean moved = previous != null && last != null
        && !Arrays.equals(previous.last(), last);
        fadingCount = 0;
        if (moved) {
            int target = last[last.length - 1];
            // The piece code is read from the new board, so a promotion already shows as a king
            // during the slide.
            startAnimation(last, view.board()[target]);
            for (int square = 0; square < SQUARES; square++) {
                // A piece that vanished from anywhere but the move's source was captured.
                if (previous.board()[square] != 0
                && view.board()[square] == 0 && square != last[0]) {
                    // Square and former piece code are stored side by side at the same index.
                    fading[fadingCount] = square;
                    fadingPieces[fadingCount++] = previous.board()[square];
                }
            }
        }
        // Tells the caller whether a new move was seen.
        return moved;
    }

    private List<CheckersMove> legal(CheckersView view) {
        // Identity comparison, so every new view object recomputes, even when its contents are
        // equal.
        if (legalFor != view) {
            legalFor = view;
            legal = view.myTurn() ? view.position().legalMoves() : List.of();
            capturing = !legal.isEmpty() && legal.get(0).captured().length > 0;
        }
        return legal;
    }

    @Override
    void render(GameSession<CheckersView, CheckersMove> session, CheckersView view, float frameTime) {
        layoutBoard(view.me() == 1);
        drawBoard();
        int[] last = view.last();
        if (last != null) {
            for (int square : last) {
                fillSquare(square, LAST_MOVE);
            }
        }
        List<CheckersMove> moves = legal(view);
        // Movable pieces are marked only while nothing is selected.
        if (selected == NONE && !view.finished()) {
            for (CheckersMove move : moves) {
                fillSquare(move.from(), MOVABLE);
            }
        }
        if (selected != NONE) {
            fillSquare(selected, SELECTED);
            for (int square : prefix) {
                fillSquare(square, PATH);
            }
            for (CheckersMove move : moves) {
                // Only moves from the selected piece whose path continues the prefix offer a next
                // hop.
                if (move.from() != selected || !startsWith(move.path(), prefix)) {
                    continue;
                }
                // startsWith guarantees the path is longer than the prefix, so this index is in
                // range.
                int next = move.path()[prefix.length];
                if (capturing) {
                    ring(next, RING_INSET, CAPTURE_RING);
                }
                else {
                    dot(next, DOT_RADIUS, TARGET);
                }
            }
        }
        // Must run before animatedX and animatedY, because it nulls a finished path, which those
        // methods do not check.
        boolean animating = animating();
        int animTarget = animating ? animatedTarget() : NONE;
        // Captured pieces fade from 1 to 0 over the animation; halfway through they draw at alpha
        // 0.5.
        float fadeAlpha = 1 - animationProgress();
        for (int index = 0; index < fadingCount && animating; index++) {
            drawChecker(fadingPieces[index], squareX(fading[index]), squareY(fading[index]), fadeAlpha);
        }
        for (int square = 0; square < SQUARES; square++) {
            int piece = view.board()[square];
            // The target is skipped because the new board already holds the moving piece there,
            // and the sliding sprite is drawn last.
            if (piece == 0 || square == animTarget) {
                continue;
            }
            float x = squareX(square), y = squareY(square);
            // During a multi step capture the selected piece is hidden at its origin and drawn at
            // the prefix tip instead.
            if (square == selected && prefix.length > 0) {
                continue;
            }
            drawChecker(piece, x, y, 1);
        }
        if (selected != NONE && prefix.length > 0) {
            int tip = prefix[prefix.length - 1];
            drawChecker(view.board()[selected], squareX(tip), squareY(tip), 1);
        }
        if (animating) {
            drawChecker(animatedPiece(), animatedX(), animatedY(), 1);
        }
    }

    /// Piece codes: the sign picks the atlas row, magnitude 2 is a king.
    private void drawChecker(int piece, float x, float y, float alpha) {
        // The sign picks the row and magnitude 2 picks the king column: -2 draws column 7, row 1.
        drawPiece(Math.abs(piece) == 2 ? KING_COLUMN : MAN_COLUMN,
        piece > 0 ? 0 : 1, x, y, SQUARE * PIECE_SCALE, alpha);
    }

    private static boolean startsWith(int[] path, int[] prefix) {
        // A path of equal length has no next hop, so it is rejected.
        if (path.length <= prefix.length) {
            return false;
        }
        for (int index = 0; index < prefix.length; index++) {
            if (path[index] != prefix[index]) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean click(GameSession<CheckersView, CheckersMove> session, CheckersView view, double mouseX, double mouseY) {
        // Clicks count only on this player's turn while the session is not busy.
        if (view.finished() || !view.myTurn() || session.busy()) {
            return false;
        }
        int square = squareAt(mouseX, mouseY);
        if (square == NONE) {
            // A click off the board drops the selection and any partial capture.
            selected = NONE;
            prefix = new int[0];
            return false;
        }
        List<CheckersMove> moves = legal(view);
        if (selected != NONE) {
            for (CheckersMove move : moves) {
                // The click must land on the next hop of some matching move.
                if (move.from() != selected || !startsWith(move.path(), prefix)
                || move.path()[prefix.length] != square) {
                    continue;
                }
                int[] extended = Arrays.copyOf(prefix, prefix.length + 1);
                extended[prefix.length] = square;
                // When the extended path completes a move according to samePath, that move is
                // submitted and the selection resets.
                for (CheckersMove option : moves) {
                    if (option.samePath(selected, extended)) {
                        session.submit(option);
                        selected = NONE;
                        prefix = new int[0];
                        return true;
                    }
                }
                // Otherwise the click is one hop of a longer capture: keep the prefix and wait for
                // the next one.
                prefix = extended;
                return true;
            }
            // Mid-capture clicks on other squares are swallowed, so the selection cannot change
            // until the sequence completes.
            if (prefix.length > 0) {
                return true;
            }
        }
        boolean own = false;
        for (CheckersMove move : moves) {
            if (move.from() == square) {
                own = true;
                break;
            }
        }
        // Clicking a movable piece selects it; clicking it again or clicking any other square
        // deselects.
        selected = own && square != selected ? square : NONE;
        prefix = new int[0];
        return true;
    }

    @Override
    String status(GameSession<CheckersView, CheckersMove> session, CheckersView view) {
        if (!view.myTurn()) {
            return thinking.of(session.opponentName());
        }
        // Called only to refresh the capturing flag for this view.
        legal(view);
        if (prefix.length > 0) {
            return STATUS_CONTINUE;
        }
        return capturing ? STATUS_CAPTURE : STATUS_MOVE;
    }

    @Override
    String subtitle(CheckersView view) {
        // Player 0 plays black and player 1 plays white, the one who sees the flipped board.
        return view.me() == 0 ? PLAYS_BLACK : PLAYS_WHITE;
    }

    @Override
    String detail(CheckersView view) {
        if (view.reason() == null) {
            return null;
        }
        // Unknown reason codes give no detail line.
        return switch (view.reason()) {
            case "blocked" -> DETAIL_BLOCKED;
            case "quiet" -> DETAIL_QUIET;
            case "time" -> DETAIL_TIME;
            default -> null;
        };
    }
}
