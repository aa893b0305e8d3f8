/*
 * Holds one checkers game: a signed 64-square layout, the colour to move, the mapping from player
 * to colour, and end-of-game state. legalMoves builds captures by recursive search on a cloned
 * layout and falls back to single-step moves; makeMove applies a move without checks. apply
 * validates a submitted path against legalMoves, applies it, records the last move, and then
 * checks whether the new side to move is blocked or the quiet run has reached its limit. copy and
 * perft let the search and tests walk the move tree without touching the original.
 */
package evo.systems.minigame.checkers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Checkers rules on a 1-D 64-square array.
 *
 * <p>Colours: WHITE starts on rows 0-2 and moves toward row 7, BLACK starts
 * on rows 5-7 and moves toward row 0. BLACK moves first.
 *
 * <p>Mandatory capture is enforced: {@link #legalMoves()} returns only jumps
 * when any jump exists, and multi-jumps are atomic — captured pieces are
 * removed only when the whole sequence is applied, and the same piece cannot
 * be jumped twice. Men capture only forward; a man reaching its far row ends
 * its jump there and is crowned.
 *
 * <p>Draw: a run of {@link #QUIET_LIMIT} consecutive king moves without a
 * capture is declared drawn.
 */
public final class CheckersBoard {

    /**
     * Colours double as the values of turn, so 1 - turn flips sides.
     */
    public static final int WHITE = 0;
    public static final int BLACK = 1;
    public static final int NONE = -1;
    /** Outcome value for a drawn match. */
    public static final int DRAW = 2;

    public static final int MAN = 1;
    public static final int KING = 2;

    public static final int SIZE = 8;
    public static final int SQUARES = SIZE * SIZE;

    public static final String REASON_BLOCKED = "blocked";
    public static final String REASON_QUIET = "quiet";
    public static final String REASON_TIME = "time";

    /** Consecutive king plies with no capture before the match is drawn. */
    private static final int QUIET_LIMIT = 80;
    private static final int ROWS_PER_SIDE = 3;
    /** Piece directions as (row, col) deltas; men use only their two forward,
     *  kings use all four. Indices 0 and 1 are forward for WHITE, see {@link #signOf}. */
    private static final int[][] DIRECTIONS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** Signed piece codes: {@code >0} WHITE ({@link #MAN}/{@link #KING}),
     *  {@code <0} BLACK, {@code 0} empty. */
    final int[] board;
    int turn;

    /**
     * Player id (0 or 1) that plays WHITE; the other player has BLACK.
     */
    private final int white;
    /**
     * Length of the current run of king moves without a capture.
     */
    private int quiet;
    private int winner = NONE;
    private boolean over;
    private String reason;
    /**
     * apply replaces this array rather than mutating it, so copies may share it.
     */
    private int[] last;

    public CheckersBoard(RandomGenerator generator) {
        board = new int[SQUARES];
        for (int sq = 0; sq < SQUARES; sq++) {
            // Each side gets 12 men: rows 0 to 2 get WHITE men and rows 5 to 7 get BLACK men, on
            // playable squares only.
            if (!playable(sq)) continue;
            if (rowOf(sq) < ROWS_PER_SIDE) {
                board[sq] = MAN;
            } else if (rowOf(sq) >= SIZE - ROWS_PER_SIDE) {
                board[sq] = -MAN;
            }
        }
        turn = BLACK;
        // Only the mapping from player to colour is random; the layout and BLACK moving first are
        // fixed.
        white = generator.nextInt(2); // randomise which player takes WHITE
    }

    private CheckersBoard(CheckersBoard board) {
        // The layout is cloned so the copy can be moved independently; the last array is shared.
        this.board = board.board.clone();
        turn = board.turn;
        white = board.white;
        quiet = board.quiet;
        winner = board.winner;
        over = board.over;
        reason = board.reason;
        last = board.last;
    }

    /** A raw position with player 0 on WHITE. */
    private CheckersBoard(int[] squares, int turn) {
        // quiet starts at 0, winner at NONE and over at false, and last is null.
        this.board = squares.clone();
        this.turn = turn;
        this.white = 0;
    }

    /** Build an arbitrary position. */
    public static CheckersBoard position(int[] squares, int turn) {
        return new CheckersBoard(squares, turn);
    }

    public CheckersBoard copy() {
        return new CheckersBoard(this);
    }

    /** Only squares with even {@code (row + col)} carry pieces. */
    public static boolean playable(int sq) {
        // Example: square 0 is (0,0) and playable, while square 1 is (0,1) and not.
        return (rowOf(sq) + colOf(sq)) % 2 == 0;
    }

    /**
     * Squares are numbered row * 8 + col, so square 19 is row 2, column 3.
     */
    static int rowOf(int sq) {
        return sq >> 3;
    }

    static int colOf(int sq) {
        return sq & 7;
    }

    static int at(int row, int col) {
        // Off-board coordinates give -1, which every caller treats as blocked.
        return row < 0 || row >= SIZE || col < 0 || col >= SIZE ? -1 : row * SIZE + col;
    }

    static int colorOf(int piece) {
        // Callers pass only non-zero pieces; an empty square would read as BLACK.
        return piece > 0 ? WHITE : BLACK;
    }

    /** Row increment for a man of this colour: WHITE forward is +1. */
    static int signOf(int color) {
        return color == WHITE ? 1 : -1;
    }

    /** The far row on which this colour's men promote. */
    static int lastRow(int color) {
        return color == WHITE ? SIZE - 1 : 0;
    }

    public int[] board() {
        // Returns the live array; boardCopy gives an independent one.
        return board;
    }

    public int turn() {
        return turn;
    }

    public boolean over() {
        return over;
    }

    public int winner() {
        return winner;
    }

    public String reason() {
        return reason;
    }

    /** [from, hop..., to] of the last completed move, or null before any. */
    public int[] last() {
        return last;
    }

    /** The player id assigned to a colour ({@link #WHITE} or {@link #BLACK}). */
    public int playerOfColor(int color) {
        // Example: with white = 1, WHITE is player 1 and BLACK is player 0.
        return color == WHITE ? white : 1 - white;
    }

    public int colorOfPlayer(int player) {
        return player == white ? WHITE : BLACK;
    }

    public int actor() {
        return playerOfColor(turn);
    }

    /** Every maximal capture sequence available to the (man or king) piece on
     *  {@code from}, against the given piece layout {@code squares} and the
     *  pieces already captured in this sequence. A sequence ends when no
     *  further jump continues. Captured pieces stay on the layout; the
     *  {@code captured} array keeps them from being jumped again. */
    private static void captureSequences(int[] squares, int from, int color, boolean king,
                                         int[] captured, int[] path, List<int[][]> sequences) {
        int sign = signOf(color);
        int row = rowOf(from);
        int col = colOf(from);
        for (int[] dir : DIRECTIONS) {
            // Men jump only forward; kings jump in all four directions.
            if (!king && dir[0] != sign) continue;
            int over = at(row + dir[0], col + dir[1]);
            int land = at(row + 2 * dir[0], col + 2 * dir[1]);
            if (over == -1 || land == -1) continue;
            // The jumped square must hold an enemy piece not yet captured in this sequence;
            // captured pieces stay on the layout, so they still block landings.
            if (squares[over] == 0 || colorOf(squares[over]) == color || contains(captured, over)) continue;
            if (squares[land] != 0) continue; // landing must be empty
            int[] nextCaptured = append(captured, over);
            int[] nextPath = append(path, land);
            // Continuations from the landing square are gathered first, and this jump ends a
            // sequence only when there are none, which keeps every result maximal.
            List<int[][]> deeper = new ArrayList<>();
            // A man that reaches its far row ends the sequence there.
            if (king || rowOf(land) != lastRow(color)) {
                captureSequences(squares, land, color, king, nextCaptured, nextPath, deeper);
            }
            if (deeper.isEmpty()) {
                // Each result is {landing squares in jump order, captured squares in jump order}.
                sequences.add(new int[][]{nextPath, nextCaptured});
            } else {
                sequences.addAll(deeper);
            }
        }
    }

    private static boolean contains(int[] squares, int square) {
        for (int s : squares) {
            if (s == square) return true;
        }
        return false;
    }

    private static int[] append(int[] squares, int square) {
        // Makes a fresh copy each time, so sibling branches never share a growing array.
        int[] grown = Arrays.copyOf(squares, squares.length + 1);
        grown[squares.length] = square;
        return grown;
    }

    /** Every legal move for the side to move. If any capture exists only the
     *  maximal capture sequences are returned (mandatory capture); otherwise
     *  the quiet moves, which have no captures. */
    public List<CheckersMove> legalMoves() {
        int color = turn;
        int sign = signOf(color);
        List<CheckersMove> moves = new ArrayList<>();
        int[] noCaptures = new int[0];
        // Captures first (mandatory): collect every maximal jump line.
        for (int sq = 0; sq < SQUARES; sq++) {
            int piece = board[sq];
            if (piece == 0 || colorOf(piece) != color) continue;
            // Each piece gets its own clone, so lifting it leaves the real board unchanged.
            int[] working = board.clone();
            // Lift the mover so a sequence may land on its own starting square.
            working[sq] = 0;
            List<int[][]> sequences = new ArrayList<>();
            captureSequences(working, sq, color, Math.abs(piece) == KING, noCaptures, noCaptures, sequences);
            for (int[][] seq : sequences) {
                moves.add(new CheckersMove(sq, seq[0], seq[1]));
            }
        }
        // Any capture anywhere on the board suppresses all quiet moves.
        if (!moves.isEmpty()) return moves;
        // No captures: quiet diagonal moves.
        List<CheckersMove> quiet = new ArrayList<>();
        for (int sq = 0; sq < SQUARES; sq++) {
            int piece = board[sq];
            if (piece == 0 || colorOf(piece) != color) continue;
            boolean king = Math.abs(piece) == KING;
            for (int[] dir : DIRECTIONS) {
                if (!king && dir[0] != sign) continue;
                int to = at(rowOf(sq) + dir[0], colOf(sq) + dir[1]);
                if (to == -1 || board[to] != 0) continue;
                // A quiet move is one step onto an adjacent empty square, with an empty captured
                // list.
                quiet.add(new CheckersMove(sq, new int[]{to}, noCaptures));
            }
        }
        return quiet;
    }

    /** Apply a move unconditionally — callers validate it against {@link
     *  #legalMoves()} first (the AI's search uses this to descend the tree).
     *  Does not check game-over; pure piece movement plus crown, quiet-run
     *  count and turn flip. */
    void makeMove(CheckersMove move) {
        int piece = board[move.from()];
        int color = colorOf(piece);
        boolean king = Math.abs(piece) == KING;
        boolean wasKing = king;
        // A man is crowned if any square on its path lies on its far row.
        for (int sq : move.path()) {
            if (rowOf(sq) == lastRow(color)) king = true;
        }
        board[move.from()] = 0;
        for (int sq : move.captured()) board[sq] = 0;
        // The piece is written after its start square is cleared, so a sequence ending on its own
        // start square keeps the piece.
        board[move.target()] = signOf(color) * (king ? KING : MAN);
        // The quiet run grows only when a king moves without capturing; a man move or any capture
        // resets it. Example: 80 straight king steps reach QUIET_LIMIT.
        quiet = (wasKing && move.captured().length == 0) ? quiet + 1 : 0;
        turn = 1 - turn;
    }

    private void finish(int result, String endReason) {
        over = true;
        reason = endReason;
        // result is a colour or DRAW, and a colour is turned into its player id.
        winner = result == DRAW ? DRAW : playerOfColor(result);
    }

    /** Apply a move for {@code player}. Returns false if {@code player} is not
     *  the actor, the game is over, or the submitted move's path matches no
     *  legal move. */
    public boolean apply(int player, CheckersMove submitted) {
        if (over || submitted == null || player != actor()) return false;
        CheckersMove matched = null;
        for (CheckersMove legal : legalMoves()) {
            // Only from and path are compared, and the matched legal move's own captured list is
            // what gets applied.
            if (legal.samePath(submitted.from(), submitted.path())) {
                matched = legal;
                break;
            }
        }
        if (matched == null) return false;

        int mover = turn;
        makeMove(matched);

        // Example: a double jump from 18 landing on 36 and then 54 is stored as [18, 36, 54].
        int[] lastMove = new int[matched.path().length + 1];
        lastMove[0] = matched.from();
        System.arraycopy(matched.path(), 0, lastMove, 1, matched.path().length);
        last = lastMove;

        // Checked after the turn flip, so an empty list means the opponent cannot move and the
        // mover wins; a blocked side takes precedence over the quiet draw.
        if (legalMoves().isEmpty()) {
            finish(mover, REASON_BLOCKED); // side to move has no move: it lost
        } else if (quiet >= QUIET_LIMIT) {
            finish(DRAW, REASON_QUIET);
        }
        return true;
    }

    /** Declare the side not on move the winner on time-out. */
    public void timeout() {
        // The side on move loses; a game that is already finished is left unchanged.
        if (!over) finish(1 - turn, REASON_TIME);
    }

    /** Independent copy of the piece layout. */
    public int[] boardCopy() {
        return board.clone();
    }

    /** Perft node count — the legal-move generator's correctness bar. */
    public long perft(int depth) {
        // Counts leaf positions at exactly depth plies; makeMove never ends a game, and a position
        // with no legal moves adds zero.
        if (depth == 0) return 1L;
        long total = 0;
        for (CheckersMove move : legalMoves()) {
            CheckersBoard child = copy();
            child.makeMove(move);
            total += child.perft(depth - 1);
        }
        return total;
    }
}
