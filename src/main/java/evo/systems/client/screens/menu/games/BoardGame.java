/*
 * Draws an 8x8 board and its pieces for subclasses, and maps square indices (rank * 8 + file, with
 * rank 0 at the bottom unless flipped) to screen positions and back. layoutBoard sets boardX,
 * boardY and flipped, so it must run before squareX, squareY or squareAt in each frame. drawBoard
 * paints the frame, squares and rail labels, and fillSquare, dot, ring and drawPiece layer on top
 * of it. A single move animation keeps a path and a start time, and animating, animationProgress
 * and animatedX/Y compare the clock against HOP_SECONDS per hop.
 */
package evo.systems.client.screens.menu.games;

import evo.render.CornerRadii;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.minigame.GameView;

/// Board rendering shared by the 8x8 board games.
///
/// The board sits centred in the play area. It can be [#flipped] to render it
/// rotated by half a turn. Pieces are drawn from the [GameKit#PIECES] atlas.
/// Use [#dot(int, float, int)] and [#ring(int, float, int)] for move hints.
abstract class BoardGame<V extends GameView, M> extends MiniGame<V, M> {
    /// Board dimensions.
    static final int SIZE = 8, SQUARES = 64;

    /// No square.
    static final int NONE = -1;

    /// Edge length of one square.
    static final float SQUARE = 27;

    /// Edge length of the whole board.
    static final float BOARD = SQUARE * SIZE;

    /// Width of the coordinate rail between the frame edge and the board.
    static final float BORDER = 9;

    /// Fraction of a square a piece sprite fills.
    static final float PIECE_SCALE = 0.94f;

    /// Atlas layout: 8 columns by 2 rows.
    static final float ATLAS_COLUMNS = 8, ATLAS_ROWS = 2;

    /// Seconds per square travelled by the move animation.
    static final float HOP_SECONDS = 0.16f;

    /// Nanoseconds per second.
    static final float NANOS_PER_SECOND = 1_000_000_000f;

    /// File letter and rank number label size.
    static final float COORD_SIZE = 5.5f;

    /// Frame colour, tinted toward the accent, and the alpha of its one pixel
    /// edge.
    static final int FRAME_BASE = 0xFF17141F;
    /**
     * FRAME_TINT is the mix fraction toward kit.accent, and FRAME_EDGE_ALPHA multiplies kit.alpha
     * for the one pixel border.
     */
    static final float FRAME_TINT = 0.12f, FRAME_EDGE_ALPHA = 0.45f;

    /// Board colours; the dark square is blended 30% toward the accent.
    static final int LIGHT_SQUARE = 0xFFE6E3EE;
    static final int DARK_SQUARE_BASE = 0xFF4A4660;
    static final float DARK_SQUARE_TINT = 0.30f;

    /// Shared highlight colours (ARGB).
    static final int LAST_MOVE = 0x55F3D25B;
    static final int SELECTED = 0x7051C26B;
    static final int TARGET = 0x66101010;
    static final int CAPTURE_RING = 0x88101010;
    static final int MOVABLE = 0x4451C26B;

    /// Corner shapes of the frame and the squares.
    private static final CornerRadii FRAME_SHAPE = CornerRadii.all(5);

    /**
     * Zero radius gives square corners, so neighbouring squares meet edge to edge.
     */
    private static final CornerRadii SQUARE_SHAPE = CornerRadii.ZERO;

    /// Rank and file labels.
    private static final String FILES = "abcdefgh";
    /**
     * Indexed by rank 0 to 7, so RANKS[0] is "1" and FILE_LABELS[0] is "a".
     */
    private static final String[] RANKS = {"1", "2", "3", "4", "5", "6", "7", "8"};
    private static final String[] FILE_LABELS = {"a", "b", "c", "d", "e", "f", "g", "h"};

    /// Board layout, set by [#layoutBoard(boolean)] each frame.
    protected float boardX, boardY;

    /// Whether the board is drawn rotated by half a turn.
    protected boolean flipped;

    /// Cached corner shapes for the dot and ring hints, rebuilt only when the
    /// radius or inset changes.
    private float dotRadius = Float.NaN;

    /**
     * NaN as the starting radius makes the first comparison in dot always unequal, because NaN
     * never equals any float, so the shape is always built on first use.
     */
    private CornerRadii dotShape = CornerRadii.ZERO;

    /**
     * Same NaN start as dotRadius, so ring builds its shape on first use.
     */
    private float ringInset = Float.NaN;

    private CornerRadii ringShape = CornerRadii.ZERO;

    /// In-flight move animation: path, piece code and start time. Null path
    /// when idle.
    private int[] animPath;

    /**
     * A System.nanoTime reading, meaningful only as the base for later nanoTime differences.
     */
    private long animStart;

    private int animPiece;

    protected BoardGame(GameKit kit) { super(kit); }

    /// Lays the board out centred in the play area.
    protected void layoutBoard(boolean perspective) {
        // Called every frame, so a change of perspective or play area takes effect on the next
        // frame.
        flipped = perspective;
        boardX = kit.centerX - BOARD / 2;
        // Vertically centred in the play area: with BOARD 216 and playH 300, the board starts 42
        // below playY.
        boardY = kit.playY + (kit.playH - BOARD) / 2;
    }

    /// Top-left corner of a square, in perspective.
    protected float squareX(int square) {
        // The low three bits give the file and the rest gives the rank; square 12 is file 4, rank
        // 1.
        int file = square & 7;
        // When flipped, file 0 sits in the rightmost column.
        return boardX + (flipped ? 7 - file : file) * SQUARE;
    }

    protected float squareY(int square) {
        int rank = square >> 3;
        // Screen y grows downward, so unflipped rank 7 is the top row; square 12 (rank 1) lands on
        // row 6, at boardY + 162.
        return boardY + (flipped ? rank : 7 - rank) * SQUARE;
    }

    /// Square index under a screen point, or [#NONE] outside the board.
    protected int squareAt(double x, double y) {
        // Right and bottom edges are exclusive, so the divisions below always yield 0 to 7.
        if (x < boardX || y < boardY || x >= boardX + BOARD || y >= boardY + BOARD)
            return NONE;
        // The offsets are non-negative here, so the int cast truncates like floor.
        int file = (int) ((x - boardX) / SQUARE);
        int rank = (int) ((y - boardY) / SQUARE);
        if (flipped) {
            file = 7 - file;
        }
        else {
            rank = 7 - rank;
        }
        // Unflipped, a point 30 right of and 5 below the corner gives file 1, row 0, so rank 7 and
        // square 57.
        return rank * 8 + file;
    }

    /// Frames the board squares and labels the rails with `a`-`h` and
    /// `1`-`8`.
    protected void drawBoard() {
        int light = LIGHT_SQUARE;
        // Recomputed on every call, so an accent change shows on the next frame.
        int dark = GameKit.mix(DARK_SQUARE_BASE, kit.accent, DARK_SQUARE_TINT);
        // The shadow is offset 3 pixels down beneath the frame, which extends BORDER past the
        // board on every side.
        ShapeRenderer.drawShadow(kit.matrices, boardX - BORDER, boardY - BORDER + 3,
        BOARD + BORDER * 2, BOARD + BORDER * 2, 16, FRAME_SHAPE, kit.fade(0x66000000));
        kit.ctx.drawRoundedRect(boardX - BORDER, boardY - BORDER,
        BOARD + BORDER * 2, BOARD + BORDER * 2, FRAME_SHAPE,
        kit.fade(GameKit.mix(FRAME_BASE, kit.accent, FRAME_TINT)));
        ShapeRenderer.drawRoundedBorder(kit.matrices, boardX - BORDER, boardY - BORDER,
        BOARD + BORDER * 2, BOARD + BORDER * 2, 1.0f, FRAME_SHAPE, GameKit.fade(kit.accent, kit.alpha * FRAME_EDGE_ALPHA));
        for (int square = 0; square < SQUARES; square++) {
            // An even rank plus file is dark, so square 0 (a1) is dark.
            fillSquare(square, ((square >> 3) + (square & 7)) % 2 == 0 ? dark : light);
        }
        SizedFont labels = Fonts.MEDIUM.getFont(COORD_SIZE);
        // i is the screen column and row; the file and rank are reversed when flipped so the
        // labels match squareX and squareY.
        for (int i = 0; i < SIZE; i++) {
            int file = flipped ? 7 - i : i;
            String letter = FILE_LABELS[file];
            // File letters are centred under column i in the bottom rail.
            kit.text(labels, letter, boardX + i * SQUARE + (SQUARE - labels.width(letter)) / 2,
            boardY + BOARD + (BORDER - labels.height()) / 2, kit.muted);
            int rank = flipped ? i : 7 - i;
            String number = RANKS[rank];
            // Rank numbers are centred in the left rail beside row i, so unflipped row 0 shows
            // "8".
            kit.text(labels, number, boardX - BORDER + (BORDER - labels.width(number)) / 2,
            boardY + i * SQUARE + (SQUARE - labels.height()) / 2, kit.muted);
        }
    }

    /// Fills one square with a solid `argb`. Also the base call for custom
    /// square highlights.
    protected void fillSquare(int square, int argb) {
        kit.ctx.drawRoundedRect(squareX(square), squareY(square), SQUARE, SQUARE,
        SQUARE_SHAPE, kit.fade(argb));
    }

    /// Small filled dot at the centre of a square: the move-destination hint.
    protected void dot(int square, float radius, int argb) {
        // The shape is rebuilt only when a different radius is passed, so callers that use one
        // radius allocate nothing per frame.
        if (radius != dotRadius) {
            dotRadius = radius;
            dotShape = CornerRadii.all(radius);
        }
        float cx = squareX(square) + SQUARE / 2;
        float cy = squareY(square) + SQUARE / 2;
        kit.ctx.drawRoundedRect(cx - radius, cy - radius, radius * 2, radius * 2,
        dotShape, kit.fade(argb));
    }

    /// Hollow ring inside a square: the capture-destination hint. `inset` is
    /// the gap from the square edge; the ring is two pixels wide.
    protected void ring(int square, float inset, int argb) {
        if (inset != ringInset) {
            ringInset = inset;
            // A radius of half the inner side turns the border into a circle: inset 2 gives a side
            // of 23 and a radius of 11.5.
            ringShape = CornerRadii.all((SQUARE - inset * 2) / 2);
        }
        ShapeRenderer.drawRoundedBorder(kit.matrices, squareX(square) + inset, squareY(square) + inset,
        SQUARE - inset * 2, SQUARE - inset * 2, 2.0f, ringShape, kit.fade(argb));
    }

    /// One piece sprite from atlas cell (`atlasColumn`, `atlasRow`), `size`
    /// pixels wide, centred in the square whose top-left is (x, y). `alpha`
    /// scales its opacity.
    protected void drawPiece(int atlasColumn, int atlasRow, float x, float y, float size, float alpha) {
        // Each cell spans 1/8 of the width and 1/2 of the height; column 6, row 1 maps to u 0.75
        // to 0.875 and v 0.5 to 1.
        float u0 = atlasColumn / ATLAS_COLUMNS, v0 = atlasRow / ATLAS_ROWS;
        // Centres the sprite in the square: size 27 * 0.94 = 25.38 leaves an inset of about 0.81.
        float inset = (SQUARE - size) / 2;
        ShapeRenderer.drawTexture(kit.matrices, GameKit.PIECES, x + inset, y + inset, size, size,
        u0, u0 + 1 / ATLAS_COLUMNS, v0, v0 + 1 / ATLAS_ROWS, kit.white(kit.alpha * alpha));
    }

    /// Starts the move animation for `path` (source square first, target
    /// last) of piece `piece`, sliding it square by square.
    protected void startAnimation(int[] path, int piece) {
        // The array is kept by reference, so the caller must not change it while the animation
        // plays.
        animPath = path;
        animPiece = piece;
        animStart = System.nanoTime();
    }

    /// Ends any move animation.
    protected void clearAnimation() { animPath = null; }

    /// Whether the move animation is playing; clears it once it has run out.
    protected boolean animating() {
        if (animPath == null)
            return false;
        // A path of three squares has two hops, so it runs for 0.32 seconds.
        float total = HOP_SECONDS * (animPath.length - 1);
        if ((System.nanoTime() - animStart) / NANOS_PER_SECOND >= total) {
            animPath = null;
            return false;
        }
        return true;
    }

    /// The animating move's target square, or [#NONE].
    protected int animatedTarget() {
        // The last path entry is the destination.
        return animPath == null ? NONE : animPath[animPath.length - 1];
    }

    /// The moving piece's code.
    protected int animatedPiece() { return animPiece; }

    /// Fraction of the move animation played, 1 when idle.
    protected float animationProgress() {
        if (animPath == null)
            return 1;
        float total = HOP_SECONDS * (animPath.length - 1);
        // Capped at 1, so a reading taken after the end still reports completion.
        return Math.min(1, (System.nanoTime() - animStart) / NANOS_PER_SECOND / total);
    }

    /// Where the moving piece is at the animation's current time, eased
    /// within each hop of the path.
    protected float animatedX() { return animatedCoordinate(true); }

    protected float animatedY() { return animatedCoordinate(false); }

    /**
     * Reads animPath without a null check, so it expects a playing animation with at least two
     * squares in the path.
     */
    private float animatedCoordinate(boolean x) {
        int last = 0;
        float clamped = 0;
        int index = 0;
        float t = 0;
        int from = 0;
        int to = 0;
        float fromPosition = 0;
        float toPosition = 0;
        float elapsed = (System.nanoTime() - animStart) / NANOS_PER_SECOND;
        last = animPath.length - 1;
        // Hops elapsed as a fraction, capped at the last index so a finished run rests on the
        // target.
        clamped = Math.min(last, elapsed / HOP_SECONDS);
        // Capping at last - 1 keeps index + 1 in range; at clamped == last, index is last - 1 and
        // t is 1. For a three-square path at 0.24 s, clamped is 1.5, index is 1 and t is ease(0.5)
        // = 0.5.
        index = Math.min(last - 1, (int) clamped);
        t = ease(clamped - index);
        from = animPath[index];
        to = animPath[index + 1];
        fromPosition = x ? squareX(from) : squareY(from);
        toPosition = x ? squareX(to) : squareY(to);
        return fromPosition + (toPosition - fromPosition) * t;
    }

    /// Smoothstep easing on [0, 1] for the move animation.
    private static float ease(float t) {
        // Clamps first, so inputs outside [0, 1] give 0 or 1.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /// Display name of a square index, e.g. 12 is `e2`.
    protected static String squareName(int square) {
        // The leading "" makes the char concatenate as text; square 12 gives 'e' plus "2".
        return "" + FILES.charAt(square & 7) + RANKS[square >> 3];
    }
}
