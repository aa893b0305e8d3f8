/*
 * Holds one chess game: a signed 64-square layout, the colour to move, castling rights, the
 * en-passant square, the mapping from player to colour, and end-of-game state. legalMoves keeps
 * the pseudo-legal moves that don't leave the mover's king attacked; makeMove applies a move
 * without checks. apply validates a submitted move against legalMoves, applies it, records the
 * last move, and then ends the game on mate, stalemate, bare material, the fifty-move rule or a
 * threefold repetition. copy lets the search walk the move tree without touching the original.
 */
package evo.systems.minigame.chess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Chess rules on a 1-D 64-square array, square = rank * 8 + file.
 *
 * <p>Colours: WHITE starts on ranks 0-1 and moves first, BLACK starts on ranks 6-7. Piece codes
 * are {@code >0} for WHITE and {@code <0} for BLACK: pawn 1, knight 2, bishop 3, rook 4, queen 5,
 * king 6. A promotion move carries the code of the new piece (2-5); any other move carries 0.
 */
public final class ChessBoard {

    /**
     * Colours double as the values of turn, so 1 - turn flips sides.
     */
    public static final int WHITE = 0;
    public static final int BLACK = 1;
    public static final int NONE = -1;
    /** Outcome value for a drawn match. */
    public static final int DRAW = 2;

    public static final int PAWN = 1;
    public static final int KNIGHT = 2;
    public static final int BISHOP = 3;
    public static final int ROOK = 4;
    public static final int QUEEN = 5;
    public static final int KING = 6;

    public static final int SQUARES = 64;

    /** Castling rights, one bit each. */
    public static final int WHITE_KING_SIDE = 1;
    public static final int WHITE_QUEEN_SIDE = 2;
    public static final int BLACK_KING_SIDE = 4;
    public static final int BLACK_QUEEN_SIDE = 8;

    public static final String REASON_MATE = "mate";
    public static final String REASON_STALEMATE = "stalemate";
    public static final String REASON_MATERIAL = "material";
    public static final String REASON_FIFTY = "fifty";
    public static final String REASON_REPETITION = "repetition";
    public static final String REASON_TIME = "time";

    /** Plies without a pawn move or capture before the fifty-move draw. */
    private static final int FIFTY_MOVE_PLIES = 100;
    private static final int REPETITIONS = 3;
    private static final int[] BACK_RANK = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
    /** Promotion choices, strongest first. */
    private static final int[] PROMOTIONS = {QUEEN, ROOK, BISHOP, KNIGHT};
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING_STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] ROOK_DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_DIRECTIONS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    final int[] board;
    int turn;
    private int castling;
    /** The square a pawn skipped with its double step on the last ply, or -1. */
    private int ep;
    /** Plies since the last pawn move or capture. */
    private int quiet;

    /**
     * Player id (0 or 1) that plays WHITE; the other player has BLACK.
     */
    private final int white;
    private int winner = NONE;
    private boolean over;
    private String reason;
    /**
     * apply replaces these rather than mutating them, so copies may share them.
     */
    private int[] last;
    private List<String> history = List.of();

    public ChessBoard(RandomGenerator generator) {
        board = new int[SQUARES];
        for (int file = 0; file < 8; file++) {
            board[file] = BACK_RANK[file];
            board[8 + file] = PAWN;
            board[48 + file] = -PAWN;
            board[56 + file] = -BACK_RANK[file];
        }
        turn = WHITE;
        castling = WHITE_KING_SIDE | WHITE_QUEEN_SIDE | BLACK_KING_SIDE | BLACK_QUEEN_SIDE;
        ep = -1;
        // Only the mapping from player to colour is random.
        white = generator.nextInt(2);
        history = List.of(key());
    }

    private ChessBoard(ChessBoard other) {
        board = other.board.clone();
        turn = other.turn;
        castling = other.castling;
        ep = other.ep;
        quiet = other.quiet;
        white = other.white;
        winner = other.winner;
        over = other.over;
        reason = other.reason;
        last = other.last;
        history = other.history;
    }

    /** A raw position with player 0 on WHITE. */
    private ChessBoard(int[] squares, int turn, int castling, int ep) {
        this.board = squares.clone();
        this.turn = turn;
        this.castling = castling;
        this.ep = ep;
        this.white = 0;
        this.history = List.of(key());
    }

    /** Build an arbitrary position. */
    public static ChessBoard position(int[] squares, int side, int castling, int ep) {
        return new ChessBoard(squares, side, castling, ep);
    }

    public ChessBoard copy() {
        return new ChessBoard(this);
    }

    static int rankOf(int sq) {
        return sq >> 3;
    }

    static int fileOf(int sq) {
        return sq & 7;
    }

    static int at(int rank, int file) {
        // Off-board coordinates give -1, which every caller treats as blocked.
        return rank < 0 || rank > 7 || file < 0 || file > 7 ? -1 : rank * 8 + file;
    }

    static int colorOf(int piece) {
        return piece > 0 ? WHITE : BLACK;
    }

    static int signOf(int color) {
        return color == WHITE ? 1 : -1;
    }

    public int turn() {
        return turn;
    }

    public int castling() {
        return castling;
    }

    public int ep() {
        return ep;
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

    /** {from, to} of the last move, or null before any. */
    public int[] last() {
        return last;
    }

    public int playerOfColor(int color) {
        return color == WHITE ? white : 1 - white;
    }

    public int colorOfPlayer(int player) {
        return player == white ? WHITE : BLACK;
    }

    public int actor() {
        return playerOfColor(turn);
    }

    /** Independent copy of the piece layout. */
    public int[] boardCopy() {
        return board.clone();
    }

    /** Whether the side to move has its king attacked. */
    public boolean inCheck() {
        int king = kingSquare(turn);
        return king != -1 && attacked(king, 1 - turn);
    }

    private int kingSquare(int color) {
        int king = signOf(color) * KING;
        for (int sq = 0; sq < SQUARES; sq++) {
            if (board[sq] == king) return sq;
        }
        return -1;
    }

    /** Whether any piece of byColor attacks the square. */
    boolean attacked(int square, int byColor) {
        int sign = signOf(byColor);
        int rank = rankOf(square);
        int file = fileOf(square);
        // A pawn attacks diagonally forward, so it sits one rank behind the square.
        for (int side = -1; side <= 1; side += 2) {
            int from = at(rank - sign, file + side);
            if (from != -1 && board[from] == sign * PAWN) return true;
        }
        for (int[] step : KNIGHT_STEPS) {
            int from = at(rank + step[0], file + step[1]);
            if (from != -1 && board[from] == sign * KNIGHT) return true;
        }
        for (int[] step : KING_STEPS) {
            int from = at(rank + step[0], file + step[1]);
            if (from != -1 && board[from] == sign * KING) return true;
        }
        return slides(rank, file, ROOK_DIRECTIONS, sign * ROOK, sign * QUEEN)
                || slides(rank, file, BISHOP_DIRECTIONS, sign * BISHOP, sign * QUEEN);
    }

    private boolean slides(int rank, int file, int[][] directions, int slider, int queen) {
        for (int[] dir : directions) {
            int r = rank + dir[0];
            int f = file + dir[1];
            for (int sq = at(r, f); sq != -1; r += dir[0], f += dir[1], sq = at(r, f)) {
                if (board[sq] == 0) continue;
                if (board[sq] == slider || board[sq] == queen) return true;
                break;
            }
        }
        return false;
    }

    /** Every legal move for the side to move: pseudo-legal moves that leave the own king safe. */
    public List<ChessMove> legalMoves() {
        List<ChessMove> legal = new ArrayList<>();
        for (ChessMove move : pseudoMoves()) {
            ChessBoard child = copy();
            child.makeMove(move);
            int king = child.kingSquare(turn);
            if (king == -1 || !child.attacked(king, 1 - turn)) legal.add(move);
        }
        return legal;
    }

    private List<ChessMove> pseudoMoves() {
        List<ChessMove> moves = new ArrayList<>();
        int sign = signOf(turn);
        for (int sq = 0; sq < SQUARES; sq++) {
            int piece = board[sq];
            if (piece == 0 || colorOf(piece) != turn) continue;
            int rank = rankOf(sq);
            int file = fileOf(sq);
            switch (Math.abs(piece)) {
                case PAWN -> pawnMoves(sq, rank, file, sign, moves);
                case KNIGHT -> steps(sq, rank, file, KNIGHT_STEPS, moves);
                case BISHOP -> rays(sq, rank, file, BISHOP_DIRECTIONS, moves);
                case ROOK -> rays(sq, rank, file, ROOK_DIRECTIONS, moves);
                case QUEEN -> {
                    rays(sq, rank, file, ROOK_DIRECTIONS, moves);
                    rays(sq, rank, file, BISHOP_DIRECTIONS, moves);
                }
                default -> {
                    steps(sq, rank, file, KING_STEPS, moves);
                    castlingMoves(sq, moves);
                }
            }
        }
        return moves;
    }

    private void pawnMoves(int sq, int rank, int file, int sign, List<ChessMove> moves) {
        int lastRank = turn == WHITE ? 7 : 0;
        int startRank = turn == WHITE ? 1 : 6;
        int one = at(rank + sign, file);
        if (one != -1 && board[one] == 0) {
            pawnMove(sq, one, lastRank, moves);
            int two = at(rank + 2 * sign, file);
            if (rank == startRank && board[two] == 0) moves.add(new ChessMove(sq, two, 0));
        }
        for (int side = -1; side <= 1; side += 2) {
            int to = at(rank + sign, file + side);
            if (to == -1) continue;
            if (board[to] != 0 && colorOf(board[to]) != turn) pawnMove(sq, to, lastRank, moves);
            else if (to == ep) moves.add(new ChessMove(sq, to, 0));
        }
    }

    private static void pawnMove(int from, int to, int lastRank, List<ChessMove> moves) {
        if (rankOf(to) != lastRank) {
            moves.add(new ChessMove(from, to, 0));
            return;
        }
        for (int promo : PROMOTIONS) moves.add(new ChessMove(from, to, promo));
    }

    private void steps(int sq, int rank, int file, int[][] steps, List<ChessMove> moves) {
        for (int[] step : steps) {
            int to = at(rank + step[0], file + step[1]);
            if (to != -1 && (board[to] == 0 || colorOf(board[to]) != turn)) moves.add(new ChessMove(sq, to, 0));
        }
    }

    private void rays(int sq, int rank, int file, int[][] directions, List<ChessMove> moves) {
        for (int[] dir : directions) {
            int r = rank + dir[0];
            int f = file + dir[1];
            for (int to = at(r, f); to != -1; r += dir[0], f += dir[1], to = at(r, f)) {
                if (board[to] != 0) {
                    if (colorOf(board[to]) != turn) moves.add(new ChessMove(sq, to, 0));
                    break;
                }
                moves.add(new ChessMove(sq, to, 0));
            }
        }
    }

    /** Castling: the king and rook unmoved (the right held), the squares between empty, and the
     *  king's start, crossing and landing squares not attacked. */
    private void castlingMoves(int sq, List<ChessMove> moves) {
        int base = turn == WHITE ? 0 : 56;
        if (sq != base + 4) return;
        int kingSide = turn == WHITE ? WHITE_KING_SIDE : BLACK_KING_SIDE;
        int queenSide = turn == WHITE ? WHITE_QUEEN_SIDE : BLACK_QUEEN_SIDE;
        int enemy = 1 - turn;
        int rook = signOf(turn) * ROOK;
        if ((castling & kingSide) != 0 && board[base + 7] == rook && board[base + 5] == 0 && board[base + 6] == 0
                && !attacked(base + 4, enemy) && !attacked(base + 5, enemy) && !attacked(base + 6, enemy)) {
            moves.add(new ChessMove(sq, base + 6, 0));
        }
        if ((castling & queenSide) != 0 && board[base] == rook && board[base + 1] == 0 && board[base + 2] == 0
                && board[base + 3] == 0 && !attacked(base + 4, enemy) && !attacked(base + 3, enemy)
                && !attacked(base + 2, enemy)) {
            moves.add(new ChessMove(sq, base + 2, 0));
        }
    }

    /** Apply a move unconditionally — callers validate it against {@link #legalMoves()} first
     *  (the AI's search uses this to descend the tree). Moves the piece, takes en passant, moves
     *  the castling rook, promotes, and updates the rights, en-passant square, quiet count and
     *  turn. Does not check game-over. */
    void makeMove(ChessMove move) {
        int from = move.from();
        int to = move.to();
        int piece = board[from];
        int sign = signOf(turn);
        boolean capture = board[to] != 0;
        if (Math.abs(piece) == PAWN && to == ep && board[to] == 0) {
            // En passant: the captured pawn stands beside the mover, behind the target square.
            board[to - 8 * sign] = 0;
            capture = true;
        }
        if (Math.abs(piece) == KING && Math.abs(to - from) == 2) {
            // Castling also moves the rook to the square the king crossed.
            int rookFrom = to > from ? from + 3 : from - 4;
            board[(from + to) / 2] = board[rookFrom];
            board[rookFrom] = 0;
        }
        board[to] = move.promo() != 0 ? sign * move.promo() : piece;
        board[from] = 0;
        ep = Math.abs(piece) == PAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        castling &= ~(rightsOf(from) | rightsOf(to));
        quiet = Math.abs(piece) == PAWN || capture ? 0 : quiet + 1;
        turn = 1 - turn;
    }

    /** The castling rights lost when a piece moves from or onto this square. */
    private static int rightsOf(int sq) {
        return switch (sq) {
            case 4 -> WHITE_KING_SIDE | WHITE_QUEEN_SIDE;
            case 7 -> WHITE_KING_SIDE;
            case 0 -> WHITE_QUEEN_SIDE;
            case 60 -> BLACK_KING_SIDE | BLACK_QUEEN_SIDE;
            case 63 -> BLACK_KING_SIDE;
            case 56 -> BLACK_QUEEN_SIDE;
            default -> 0;
        };
    }

    /** What a repetition compares: layout, side to move, castling rights and en-passant square. */
    private String key() {
        return Arrays.toString(board) + turn + ':' + castling + ':' + ep;
    }

    private void finish(int result, String endReason) {
        over = true;
        reason = endReason;
        // result is a colour or DRAW, and a colour is turned into its player id.
        winner = result == DRAW ? DRAW : playerOfColor(result);
    }

    /** Apply a move for {@code player}. Returns false if {@code player} is not the actor, the
     *  game is over, or the move (promotion piece included) matches no legal move. */
    public boolean apply(int player, ChessMove submitted) {
        if (over || submitted == null || player != actor()) return false;
        if (!legalMoves().contains(submitted)) return false;

        int mover = turn;
        makeMove(submitted);
        last = new int[]{submitted.from(), submitted.to()};
        String key = key();
        List<String> played = new ArrayList<>(history);
        played.add(key);
        history = played;

        // Checked after the turn flip: the side now to move has no move, so it is mated or
        // stalemated.
        if (legalMoves().isEmpty()) {
            if (inCheck()) finish(mover, REASON_MATE);
            else finish(DRAW, REASON_STALEMATE);
        } else if (insufficientMaterial()) {
            finish(DRAW, REASON_MATERIAL);
        } else if (quiet >= FIFTY_MOVE_PLIES) {
            finish(DRAW, REASON_FIFTY);
        } else if (played.stream().filter(key::equals).count() >= REPETITIONS) {
            finish(DRAW, REASON_REPETITION);
        }
        return true;
    }

    /** Neither side can mate: only kings, plus at most one knight or bishop in all. */
    private boolean insufficientMaterial() {
        int minors = 0;
        for (int piece : board) {
            int type = Math.abs(piece);
            if (type == PAWN || type == ROOK || type == QUEEN) return false;
            if (type == KNIGHT || type == BISHOP) minors++;
        }
        return minors <= 1;
    }

    /** Declare the side not on move the winner on time-out. */
    public void timeout() {
        // The side on move loses; a game that is already finished is left unchanged.
        if (!over) finish(1 - turn, REASON_TIME);
    }
}
