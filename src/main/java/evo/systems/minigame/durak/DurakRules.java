/*
 * Adapts DurakBoard to the shared GameRules interface. Moves, actor and winner are forwarded to
 * the board, and timeouts apply the board's forced move. Snapshots copy the board, and next()
 * deals a fresh match from the same generator.
 */
package evo.systems.minigame.durak;

import evo.systems.minigame.GameRules;

import java.util.SplittableRandom;

/** Durak behind the shared {@link GameRules} contract. */
public final class DurakRules implements GameRules<DurakView, DurakMove> {

    /**
     * Fixed per-turn allowance of 60 seconds reported to callers.
     */
    private static final long TURN_MS = 60_000L;

    // The shuffle rng is shared with snapshots and reused by next() to deal the following match.
    private final SplittableRandom random;
    private final DurakBoard game;

    public DurakRules() {
        this(new SplittableRandom());
    }

    private DurakRules(SplittableRandom random) {
        this(random, new DurakBoard(random));
    }

    private DurakRules(SplittableRandom random, DurakBoard game) {
        this.random = random;
        this.game = game;
    }

    @Override
    public int actor() {
        return game.actor();
    }

    @Override
    public boolean apply(int player, DurakMove move) {
        return game.apply(player, move);
    }

    @Override
    public boolean over() {
        return game.phase() == DurakPhase.OVER;
    }

    @Override
    public int winner() {
        return game.winner() == DurakBoard.DRAW ? DurakBoard.DRAW : game.winner();
    }

    @Override
    public long turnMillis() {
        return TURN_MS;
    }

    @Override
    public void timeout() {
        // Applies the forced move for whoever must act; if apply rejects it, as after the game is
        // over, nothing changes.
        game.apply(game.actor(), game.timeoutMove());
    }

    @Override
    public GameRules<DurakView, DurakMove> snapshot() {
        // The board is copied, so moves on the snapshot leave this match untouched.
        return new DurakRules(random, game.copy());
    }

    @Override
    public DurakMove botMove(int player) {
        return DurakAi.choose(game, player);
    }

    @Override
    public DurakView view(int player, long deadlineMillis, int myWins, int oppWins, int version) {
        // A null override lets the outcome come from the board's winner.
        return game.view(player, deadlineMillis, TURN_MS, myWins, oppWins, null, version);
    }

    @Override
    public GameRules<DurakView, DurakMove> next() {
        return new DurakRules(random);
    }
}
