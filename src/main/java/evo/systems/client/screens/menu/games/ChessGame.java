/*
 * Draws a chess position from a ChessView and turns clicks into ChessMove submissions on a
 * GameSession. sync runs when a new view arrives and starts a slide animation if the last move
 * changed. render draws each frame and stores the session for the promotion callback. click drives
 * a select-then-move flow that stops at a piece picker when the chosen move is a promotion. Legal
 * moves are computed once per view object and shared by render, click and hasMoves. Squares 0–63
 * hold signed piece codes: positive for side 0, negative for side 1, zero for empty.
 */
package evo.systems.client.screens.menu.games;

import evo.systems.minigame.GameSession;
import evo.systems.minigame.chess.ChessMove;
import evo.systems.minigame.chess.ChessView;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

final class ChessGame extends BoardGame<ChessView, ChessMove> {
    /**
     * Translucent tint drawn over the king's square while the side to move is in check.
     */
    private static final int CHECK = 0x99E5534B;
    private static final int PROMO_FILL = 0xF0201510;
    private static final float DOT_RADIUS = 4.5f;
    private static final float RING_INSET = 1.5f;
    private static final float CAPTURED_SIZE = 15f;
    private static final float CAPTURED_STEP = 9f;
    private static final float CAPTURED_GAP = 14f;
    /**
     * Starting count per piece type, indexed by absolute piece code; drawCapturedColumn subtracts
     * the pieces still on the board from it.
     */
    private static final int[] START_COUNTS = {0, 8, 2, 2, 2, 1, 0};
    /**
     * Piece codes offered by the promotion picker, top row first; the picker's region index
     * selects from this array.
     */
    private static final int[] PROMOTIONS = {5, 4, 3, 2};
    private static final int PIECE_COLUMN_OFFSET = 1;
    private static final String STATUS_MOVE = "Your move";
    private static final String STATUS_CHECK = "Your move: you are in check";
    private static final String STATUS_PROMOTE = "Choose a piece for promotion";
    private static final String STATUS_THINKING = "%s is thinking...";
    private static final String PLAYS_WHITE = "plays white";
    private static final String PLAYS_BLACK = "plays black";
    private static final String DETAIL_MATE = "Checkmate";
    private static final String DETAIL_STALEMATE = "Stalemate";
    private static final String DETAIL_MATERIAL = "Insufficient material";
    private static final String DETAIL_FIFTY = "Fifty-move rule";
    private static final String DETAIL_REPETITION = "Threefold repetition";
    private static final String DETAIL_TIME = "On time";

    /**
     * legal is valid only for the exact view object in legalFor; a new view object forces
     * recomputation.
     */
    private ChessView legalFor;
    private List<ChessMove> legal = List.of();
    /**
     * -1 means nothing is selected; otherwise the square of the player's selected piece.
     */
    private int selected = -1;
    /**
     * promotionFrom != -1 means the promotion picker is open; promotionTo is read only while it
     * is.
     */
    private int promotionFrom = -1;
    private int promotionTo = -1;
    /**
     * Saved by render so that promote, which runs as a region callback without arguments, can
     * still submit the move.
     */
    private GameSession<ChessView, ChessMove> current;
    /**
     * Created once, so every frame passes the same IntConsumer instance to kit.region.
     */
    private final IntConsumer promote = this::promote;
    /**
     * White codes 1–6 map to indices 1–6 and black codes map to 8–13; it is reused every frame to
     * avoid allocation.
     */
    private final int[] pieceCounts = new int[14];
    private final MiniGame.CachedText thinking = new MiniGame.CachedText(STATUS_THINKING);

    ChessGame(GameKit kit) {
        super(kit);
    }

    @Override
    void reset() {
        // promotionTo is not cleared because nothing reads it while promotionFrom is -1.
        selected = -1;
        promotionFrom = -1;
        legalFor = null;
        legal = List.of();
        clearAnimation();
    }

    @Override
    boolean sync(GameSession<ChessView, ChessMove> session, ChessView view, ChessView previous) {
        layoutBoard(view.me() == 1); // black players look up the board from their own side.
        selected = -1;
        promotionFrom = -1;
        int[] last = view.last();
        // No animation runs on the first view (previous is null) or when the last move is
        // unchanged, so a repeated sync of the same position does not replay it.
        boolean changed = previous != null && last != null && !Arrays.equals(previous.last(), last);
        // last is {from, to}; the piece now on the destination square is the one that slides.
        if (changed) startAnimation(last, view.board()[last[1]]);
        return changed;
    }

    /** The move list is memoised on the view it was computed for. */
    private List<ChessMove> legal(ChessView view) {
        if (legalFor != view) {
            legalFor = view;
            // When it is not the player's turn the list is empty, so no piece can be selected and
            // no hints are drawn.
            legal = view.myTurn() ? view.position().legalMoves() : List.of();
        }
        return legal;
    }

    @Override
    void render(GameSession<ChessView, ChessMove> session, ChessView view, float partialTicks) {
        current = session;
        layoutBoard(view.me() == 1);
        drawBoard();
        int[] last = view.last();
        if (last != null) {
            fillSquare(last[0], 0x55F3D25B);
            fillSquare(last[1], 0x55F3D25B);
        }
        if (view.check()) {
            int kingSquare = kingSquare(view.board(), view.side());
            if (kingSquare != -1) fillSquare(kingSquare, CHECK);
        }
        List<ChessMove> list = legal(view);
        if (selected != -1) {
            fillSquare(selected, 0x7051C26B);
            for (ChessMove move : list) {
                // A promotion appears as several moves with the same from and to; keeping only
                // promo 0 or 5 draws one hint per target square.
                if (move.from() != selected || (move.promo() != 0 && move.promo() != 5)) continue;
                // Captures get a ring and quiet moves a dot; en passant counts as a capture even
                // though the target square is empty.
                if (view.board()[move.to()] != 0 || isEnPassant(view, move)) ring(move.to(), RING_INSET, 0x88101010);
                else dot(move.to(), DOT_RADIUS, 0x66101010);
            }
        }
        boolean animating = animating();
        // The destination square is skipped in the static pass so the moving piece is not drawn
        // twice during the slide.
        int target = animating ? animatedTarget() : -1;
        for (int square = 0; square < 64; square++) {
            int piece = view.board()[square];
            if (piece == 0 || square == target) continue;
            drawChessPiece(piece, squareX(square), squareY(square), 25.38f, 1f);
        }
        if (animating) {
            drawChessPiece(animatedPiece(), animatedX(), animatedY(), 25.38f, 1f);
        }
        drawCaptured(view);
        if (promotionFrom != -1) drawPromotion(view);
    }

    private static boolean isEnPassant(ChessView view, ChessMove move) {
        return Math.abs(view.board()[move.from()]) == 1 && move.to() == view.ep();
    }

    private static int kingSquare(int[] board, int side) {
        // Side 0's king is +6 and side 1's is -6; -1 is returned when there is no king, and render
        // then skips the check tint.
        int king = (side == 0 ? 1 : -1) * 6;
        for (int square = 0; square < 64; square++) if (board[square] == king) return square;
        return -1;
    }

    private void drawChessPiece(int piece, float x, float y, float size, float scale) {
        // Converts a signed code into the zero-based type and side index that drawPiece takes.
        int type = Math.abs(piece) - 1;
        int side = piece > 0 ? 0 : 1;
        drawPiece(type, side, x, y, size, scale);
    }

    /** Pieces each side lost, stacked beside the board. */
    private void drawCaptured(ChessView view) {
        int[] pieceCounts = this.pieceCounts;
        java.util.Arrays.fill(pieceCounts, 0);
        for (int piece : view.board()) {
            if (piece != 0) pieceCounts[(piece > 0 ? 0 : 7) + Math.abs(piece)]++;
        }
        int opponent = 1 - view.me();
        float myX = boardX + 216f + CAPTURED_STEP + CAPTURED_GAP;
        float opponentX = boardX + 216f + CAPTURED_STEP + CAPTURED_GAP;
        drawCapturedColumn(pieceCounts, view.me(), myX, boardY);
        drawCapturedColumn(pieceCounts, opponent, opponentX, boardY + 216f - CAPTURED_SIZE);
    }

    private void drawCapturedColumn(int[] counts, int side, float x, float startY) {
        int first = side == 0 ? 0 : 7;
        int step = side == 0 ? 1 : -1;
        boolean up = startY <= boardY;
        float y = startY;
        for (int type = 1; type <= 5; type++) {
            // The count is clamped at zero because promotions can leave more pieces of a type than
            // START_COUNTS lists.
            int count = Math.max(0, START_COUNTS[type] - counts[first + type]);
            for (int n = 0; n < count; n++) {
                drawChessPiece(step * type, x - 6f, y - 6f, CAPTURED_SIZE, 0.85f);
                // A column that starts at the board's top edge grows downward; one that starts
                // near the bottom grows upward.
                y += up ? CAPTURED_STEP : -CAPTURED_STEP;
            }
        }
    }

    private void drawPromotion(ChessView view) {
        float x = squareX(promotionTo);
        float y = squareY(promotionTo);
        // When the target is in the top half of the board (216 px, half 108), the picker extends
        // downward from the square; otherwise it ends on the square, e.g. startY = y - 81 for four
        // 27 px rows.
        boolean above = y < boardY + 108f;
        float startY = above ? y : y - 27f * (PROMOTIONS.length - 1);
        kit.ctx.drawRoundedRect(x - 2f, startY - 2f, 31f, 27f * PROMOTIONS.length + 4f, GameKit.OVERLAY_SHAPE, kit.fade(PROMO_FILL));
        // The choices are drawn in the player's own colour.
        int sign = view.me() == 0 ? 1 : -1;
        for (int index = 0; index < PROMOTIONS.length; index++) {
            float rowY = startY + index * 27f;
            if (kit.hovered(x, rowY, 27f, 27f)) kit.ctx.drawRoundedRect(x, rowY, 27f, 27f, GameKit.OVERLAY_SHAPE, kit.fade(0x7051C26B));
            drawChessPiece(sign * PROMOTIONS[index], x, rowY, 25.38f, 1f);
            kit.region(x, rowY, 27f, 27f, null, promote, index);
        }
    }

    private void promote(int index) {
        GameSession<ChessView, ChessMove> session = current;
        if (session == null || promotionFrom == -1) return;
        // index comes from the region registered in drawPromotion and selects a piece code from
        // PROMOTIONS.
        session.submit(new ChessMove(promotionFrom, promotionTo, PROMOTIONS[index]));
        promotionFrom = -1;
        selected = -1;
    }

    @Override
    boolean click(GameSession<ChessView, ChessMove> session, ChessView view, double mouseX, double mouseY) {
        // Returning false leaves the click unconsumed; clicks are ignored once the game is over,
        // on the opponent's turn, or while the session is busy.
        if (view.finished() || !view.myTurn() || session.busy()) return false;
        if (promotionFrom != -1) {
            // A click that reaches here while the picker is open cancels both the promotion and
            // the selection.
            promotionFrom = -1;
            selected = -1;
            return true;
        }
        int square = squareAt(mouseX, mouseY);
        if (square == -1) {
            selected = -1;
            return false;
        }
        int piece = view.board()[square];
        boolean own = piece != 0 && (piece > 0 ? 0 : 1) == view.me();

        if (selected != -1 && square != selected) {
            for (ChessMove move : legal(view)) {
                if (move.from() != selected || move.to() != square) continue;
                // Because all promotion variants share from and to, the first match opens the
                // picker and no move is submitted until a piece is chosen.
                if (move.promo() != 0) {
                    promotionFrom = selected;
                    promotionTo = square;
                } else {
                    session.submit(move);
                    selected = -1;
                }
                return true;
            }
        }
        // Clicking the selected square again deselects it; only own pieces with at least one legal
        // move can be selected.
        selected = own && square != selected && hasMoves(view, square) ? square : -1;
        return true;
    }

    private boolean hasMoves(ChessView view, int square) {
        for (ChessMove move : legal(view)) if (move.from() == square) return true;
        return false;
    }

    @Override
    String status(GameSession<ChessView, ChessMove> session, ChessView view) {
        // While waiting on the opponent, the cached text is formatted with the opponent's name.
        if (!view.myTurn()) return thinking.of(session.opponentName());
        if (promotionFrom != -1) return STATUS_PROMOTE;
        return view.check() ? STATUS_CHECK : STATUS_MOVE;
    }

    @Override
    String subtitle(ChessView view) {
        return view.me() == 0
                ? PLAYS_WHITE : PLAYS_BLACK;
    }

    @Override
    String detail(ChessView view) {
        // Turns the view's end reason code into a label; a null or unknown code gives null.
        if (view.reason() == null) return null;
        return switch (view.reason()) {
            case "mate" -> DETAIL_MATE;
            case "stalemate" -> DETAIL_STALEMATE;
            case "material" -> DETAIL_MATERIAL;
            case "fifty" -> DETAIL_FIFTY;
            case "repetition" -> DETAIL_REPETITION;
            case "time" -> DETAIL_TIME;
            default -> null;
        };
    }
}
