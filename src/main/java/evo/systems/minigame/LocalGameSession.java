/*
 * Runs a bot match entirely on the client: the player's submit and the per-frame tick both feed
 * moves into the mutable rules, and afterMove bumps the view version, then either counts a
 * finished game's winner once or restarts the turn clock. The bot's move is searched on a shared
 * background thread against a snapshot of the rules, then picked up by a later tick and applied on
 * the ticking thread. The view is cached and rebuilt only when the version changes.
 */
package evo.systems.minigame;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A same-client match between the player (seat 0) and the built-in bot (seat 1).
 * The session owns the turn clock (a timeout on expiry) and counts each finished
 * game's result exactly once.
 */
public final class LocalGameSession<V extends GameView, M> implements GameSession<V, M> {

    private static final int HUMAN = 0;
    private static final int BOT = 1;

    /** The bot waits at least this long to act (ms); a short random skew is added so it doesn't strike the instant the player ends a turn. */
    private static final long BOT_MIN_DELAY_MS = 550L;
    /**
     * nextLong's bound is exclusive, so the bot acts between 550 and 1249 ms after its turn
     * starts.
     */
    private static final long BOT_DELAY_SPREAD_MS = 700L;

    private final GameKind kind;
    private final SplittableRandom random = new SplittableRandom();
    /** Single daemon thread so the bot's search runs off the render thread. */
    private static final ExecutorService BOT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "evo-minigame-bot");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private GameRules<V, M> rules;
    private V view;
    private int viewVersion = -1;
    private long deadline;
    private long botActAt;
    private long lastTick;
    private int humanWins;
    private int botWins;

    private int version;
    /**
     * Bumped by rematch and leave; a finished search is applied only if the generation it captured
     * still matches.
     */
    private int generation;
    /**
     * Set once the current game's result is in the tallies; rematch clears it for the next round.
     */
    private boolean counted;
    private boolean closed;

    /** The bot's in-flight search; non-null while a move is being computed off-thread. */
    private CompletableFuture<M> thinking;
    private int thinkingGeneration;

    public LocalGameSession(GameKind kind, GameRules<V, M> rules) {
        this.kind = kind;
        this.rules = rules;
        startTurnClock();
    }

    @Override
    public GameKind kind() {
        return kind;
    }

    @Override
    public Stage stage() {
        return closed ? Stage.CLOSED : Stage.PLAYING;
    }

    @Override
    public V view() {
        if (view == null || viewVersion != version) {
            view = rules.view(HUMAN, deadline, humanWins, botWins, version);
            viewVersion = version;
        }
        return view;
    }

    @Override
    public String opponentName() {
        return "Bot";
    }

    @Override
    public boolean opponentBot() {
        return true;
    }

    @Override
    public boolean rematchRequested() {
        return false;
    }

    @Override
    public boolean opponentWantsRematch() {
        return true; // the bot always rematches
    }

    @Override
    public boolean busy() {
        return false;
    }

    @Override
    public void submit(M move) {
        if (closed || rules.over() || rules.actor() != HUMAN) {
            return;
        }
        if (rules.apply(HUMAN, move)) {
            afterMove();
        }
    }

    @Override
    public void rematch() {
        if (closed || !rules.over()) {
            return;
        }
        // Dropping thinking forgets any search still running for the old round, so its result is
        // never read.
        rules = rules.next();
        generation++;
        thinking = null;
        counted = false;
        afterMove();
    }

    @Override
    public void tick(boolean fullscreen) {
        long now = System.currentTimeMillis();
        long dt = lastTick == 0 ? 0 : now - lastTick;
        lastTick = now;
        if (closed || rules.over()) {
            return;
        }
        if (!fullscreen) {
            // Not fullscreen: push the deadlines forward so the paused time is not
            // charged to either side.
            deadline += dt;
            botActAt += dt;
            version++; // restamp the view with the moved deadline
            return;
        }
        // No deadline check runs on the bot's turn; only the human's clock is enforced, and only
        // when the rules give a budget.
        if (rules.actor() == BOT) {
            tickBot(now);
        } else if (rules.turnMillis() > 0 && now >= deadline) {
            rules.timeout(); // the player ran out of time
            afterMove();
        }
    }

    private void tickBot(long now) {
        if (thinking == null) {
            if (now < botActAt) {
                return;
            }
            // The search reads a snapshot, so the bot thread never touches the rules this thread
            // mutates; the current generation is captured with it.
            GameRules<V, M> mind = rules.snapshot();
            thinkingGeneration = generation;
            thinking = CompletableFuture.supplyAsync(() -> mind.botMove(BOT), BOT_EXECUTOR);
            return;
        }
        if (!thinking.isDone()) {
            return;
        }
        CompletableFuture<M> done = thinking;
        thinking = null;
        if (thinkingGeneration != generation) {
            return; // stale after rematch/leave
        }
        M move = null;
        try {
            // join rethrows a failure in botMove as a CompletionException, caught and logged here;
            // move then stays null and the bot loses through timeout below.
            move = done.join();
        } catch (RuntimeException e) {
            EvoLog.warn(LogCategory.SOCIAL, "mini game bot failed", e);
        }
        if (move == null || !rules.apply(BOT, move)) { // a broken/illegal move loses, not hangs
            rules.timeout();
        }
        afterMove();
    }

    @Override
    public void leave() {
        closed = true;
        generation++;
    }

    /** Settles the score once the game is over, or restarts the turn clock otherwise. */
    private void afterMove() {
        version++;
        if (rules.over()) {
            if (!counted) {
                counted = true;
                if (rules.winner() == HUMAN) {
                    humanWins++;
                } else if (rules.winner() == BOT) {
                    botWins++;
                }
            }
        } else {
            startTurnClock();
        }
    }

    private void startTurnClock() {
        long now = System.currentTimeMillis();
        // 0 marks an unlimited turn; with a 30000 ms budget at now = 1000 the deadline is 31000.
        deadline = rules.turnMillis() > 0 ? now + rules.turnMillis() : 0;
        botActAt = now + BOT_MIN_DELAY_MS + random.nextLong(BOT_DELAY_SPREAD_MS);
    }
}
