/*
 * Adapts one ChessBoard to the generic GameRules contract. Move, turn, end and timeout calls go
 * straight to the board, view turns its state into a per-seat ChessView, and botMove asks ChessAi.
 * A single SplittableRandom is handed to the first board, to every snapshot and to every following
 * game from next.
 */
package evo.systems.minigame.chess;

import evo.systems.minigame.GameRules;
import evo.systems.minigame.Outcome;

import java.util.SplittableRandom;

/** Chess as a game-agnostic rule set, backed by a single {@code ChessBoard}.
 *
 * <p>There is no turn clock, so {@code turnMillis} is {@code 0}. */
public final class ChessRules implements GameRules<ChessView, ChessMove> {
    /** No clock — a move is judged only by the laws of the game. */
    private static final long NO_TIMER = 0L;

    /**
     * Kept so snapshot and next can hand the same generator on.
     */
    private final SplittableRandom random;
    private final ChessBoard game;

    public ChessRules() {
        this(new SplittableRandom());
    }

    private ChessRules(SplittableRandom random) {
        this(random, new ChessBoard(random));
    }

    private ChessRules(SplittableRandom random, ChessBoard game) {
        this.random = random;
        this.game = game;
    }

    @Override
    public int actor() {
        return game.actor();
    }

    @Override
    public boolean apply(int seat, ChessMove move) {
        return game.apply(seat, move);
    }

    @Override
    public boolean over() {
        return game.over();
    }

    @Override
    public int winner() {
        return game.winner();
    }

    @Override
    public long turnMillis() {
        // no wall clock.
        return NO_TIMER;
    }

    @Override
    public void timeout() {
        game.timeout();
    }

    @Override
    public GameRules<ChessView, ChessMove> snapshot() {
        // The board is copied but the generator is shared, so the copy and the live game draw from
        // one random stream.
        return new ChessRules(random, game.copy());
    }

    @Override
    public ChessMove botMove(int seat) {
        return ChessAi.choose(game);
    }

    @Override
    public ChessView view(int seat, long deadlineMillis, int myWins, int opponentWins, int version) {
        // A winner of 2 maps to DRAW. Otherwise, with a winner of 1, seat 1 sees WIN and seat 0
        // sees LOSS.
        Outcome outcome = Outcome.NONE;
        if (game.over()) {
            if (game.winner() == 2) {
                outcome = Outcome.DRAW;
            } else if (game.winner() == seat) {
                outcome = Outcome.WIN;
            } else {
                outcome = Outcome.LOSS;
            }
        }
        // check and myTurn are both forced false once the game is over, and turnMillis is always
        // NO_TIMER whatever deadline is passed in.
        return new ChessView(
                game.boardCopy(),
                game.colorOfPlayer(seat),
                game.turn(),
                game.castling(),
                game.ep(),
                game.last(),
                !game.over() && game.inCheck(),
                game.reason(),
                !game.over() && game.actor() == seat,
                deadlineMillis,
                NO_TIMER,
                myWins,
                opponentWins,
                outcome,
                version);
    }

    @Override
    public GameRules<ChessView, ChessMove> next() {
        // Starts a fresh board on the same generator; this instance and its board are left as they
        // are.
        return new ChessRules(random);
    }
}
