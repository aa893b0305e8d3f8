/*
 * Adapts one CheckersBoard to the generic GameRules contract. Move, turn, end and timeout calls go
 * straight to the board, view turns its state into a per-seat CheckersView, and botMove asks
 * CheckersAi. A single SplittableRandom is handed to the first board, to every snapshot and to
 * every following game from next.
 */
package evo.systems.minigame.checkers;

import evo.systems.minigame.GameRules;
import evo.systems.minigame.Outcome;

import java.util.SplittableRandom;

/** Checkers as a game-agnostic rule set, backed by a single {@code CheckersBoard}.
 *
 * <p>There is no turn clock, so {@code turnMillis} is {@code 0}. */
public final class CheckersRules implements GameRules<CheckersView, CheckersMove> {
    /** No clock — a move is judged only by the laws of the game. */
    private static final long NO_TIMER = 0L;

    /**
     * Kept so snapshot and next can hand the same generator on.
     */
    private final SplittableRandom random;
    private final CheckersBoard game;

    public CheckersRules() {
        this(new SplittableRandom());
    }

    private CheckersRules(SplittableRandom random) {
        this(random, new CheckersBoard(random));
    }

    private CheckersRules(SplittableRandom random, CheckersBoard game) {
        this.random = random;
        this.game = game;
    }

    @Override
    public int actor() {
        return game.actor();
    }

    @Override
    public boolean apply(int seat, CheckersMove move) {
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
    public GameRules<CheckersView, CheckersMove> snapshot() {
        // The board is copied but the generator is shared, so the copy and the live game draw from
        // one random stream.
        return new CheckersRules(random, game.copy());
    }

    @Override
    public CheckersMove botMove(int seat) {
        return CheckersAi.choose(game);
    }

    @Override
    public CheckersView view(int seat, long deadlineMillis, int myWins, int opponentWins, int version) {
        // A winner of 2 maps to DRAW. Otherwise, with a winner of 0, seat 0 sees WIN and seat 1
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
        // myTurn stays false once the game is over, even if actor still equals seat, and
        // turnMillis is always NO_TIMER whatever deadline is passed in.
        return new CheckersView(
                game.boardCopy(),
                game.colorOfPlayer(seat),
                game.turn(),
                game.last(),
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
    public GameRules<CheckersView, CheckersMove> next() {
        // Starts a fresh board on the same generator; this instance and its board are left as they
        // are.
        return new CheckersRules(random);
    }
}
