/*
 * Measures how well the player times a jump against taking damage, and keeps the last 50 offsets
 * for an accuracy figure. Callers report each jump with onJump, each hurt with onHurt, and call
 * poll every tick so that an unanswered hurt turns into a miss once its window closes. At most one
 * hurt and one jump wait for a partner at a time; pairing either one clears both. Each recorded
 * result updates the last offset, the miss flag, the time and a sequence number that a display can
 * watch for new results. observeTick drops pending state whenever the tick counter goes backwards.
 */
package evo.systems.base.training;

/**
 * Jump reset timing: how closely a jump follows the tick a hurt was received.
 *
 * <p>A jump and a hurt are paired when they lie at most
 * {@link #PAIR_WINDOW_TICKS} ticks apart, in either order. Offsets are stored
 * as {@code jumpTick - (hurtTick + 1)}: <b>0</b> is a perfect reset, positive
 * offsets count ticks late, negative offsets count ticks early. A hurt that no
 * jump answers in time is recorded as a miss ({@link #MISS_OFFSET}).</p>
 */
public final class JumpResetAccuracy {

    /**
     * Single shared tracker; the constructor is private.
     */
    public static final JumpResetAccuracy INSTANCE = new JumpResetAccuracy();

    /** Maximum tick distance between a jump and a hurt for them to be paired. */
    public static final int PAIR_WINDOW_TICKS = 10;
    /** Largest absolute offset a paired jump can produce. */
    public static final int MAX_OFFSET = 11;
    /** {@link #accuracyPercent(int)} is {@code -1} without a single recorded result. */
    public static final int NO_ACCURACY = -1;

    /** History value marking a hurt that went unanswered by a jump. */
    private static final byte MISS_OFFSET = 127;
    /** Size of the ring buffer of offset samples. */
    private static final int HISTORY_CAPACITY = 50;

    /**
     * Marks "no tick". Integer.MIN_VALUE stays clear of the real tick values the pairing works
     * with.
     */
    private static final int NO_TICK = Integer.MIN_VALUE;
    private static final float PERCENT_SCALE = 100.0f;

    /**
     * Holds offsets as bytes. Paired offsets stay within plus or minus MAX_OFFSET, and misses use
     * MISS_OFFSET.
     */
    private final byte[] history = new byte[HISTORY_CAPACITY];
    /**
     * Index of the next write; it wraps at capacity and overwrites the oldest sample.
     */
    private int historyHead;
    /**
     * Grows up to HISTORY_CAPACITY and then stays there, so slots 0 to historySize - 1 are always
     * filled.
     */
    private int historySize;
    /** Hurt tick awaiting its jump, or {@link #NO_TICK}. */
    private int pendingHurtTick = NO_TICK;
    /** Jump tick awaiting the next hurt, or {@link #NO_TICK}. */
    private int pendingJumpTick = NO_TICK;
    /**
     * Last tick seen by any entry point; used only to detect the counter going backwards.
     */
    private int lastSeenTick = NO_TICK;
    private int lastOffset;
    private boolean lastMissed;

    private boolean hasResult;
    private long lastResultTime;
    private int resultSequence;

    private JumpResetAccuracy() {
    }

    /**
     * Records a jump. A jump within {@link #PAIR_WINDOW_TICKS} after a
     * not-yet-paired hurt is paired with it; otherwise the jump is kept
     * pending for the next hurt.
     */
    public void onJump(int tick) {
        observeTick(tick);
        // A hurt at tick 100 followed by a jump at 101 gives (101 - 1) - 100 = 0, a perfect reset.
        // A jump at 103 is 2 late, and 110 is the last tick that still pairs, giving 9.
        if (pendingHurtTick != NO_TICK && tick - pendingHurtTick <= PAIR_WINDOW_TICKS) {
            record((byte) ((tick - 1) - pendingHurtTick), false);
            pendingHurtTick = NO_TICK;
            pendingJumpTick = NO_TICK;
        } else {
            // A new jump replaces any earlier pending jump.
            pendingJumpTick = tick;
        }
    }

    /**
     * Records an incoming hurt. A pending jump within
     * {@link #PAIR_WINDOW_TICKS} before the hurt is paired with it; otherwise
     * the hurt waits for the next jump, unless {@code actuallyHurt} is false.
     */
    public void onHurt(int tick, boolean actuallyHurt) {
        observeTick(tick);
        // A jump at 95 and a hurt at 100 give 95 - 101 = -6, six ticks early. A jump on the hurt's
        // own tick gives -1, and a jump ten ticks before gives -11.
        if (pendingJumpTick != NO_TICK && tick - pendingJumpTick <= PAIR_WINDOW_TICKS) {
            record((byte) (pendingJumpTick - (tick + 1)), false);
            pendingHurtTick = NO_TICK;
            pendingJumpTick = NO_TICK;
            return;
        }
        // A jump too old to pair is discarded. A hurt with actuallyHurt false is not kept pending,
        // though it can still pair with a waiting jump above.
        pendingJumpTick = NO_TICK;
        pendingHurtTick = actuallyHurt ? tick : NO_TICK;
    }

    /** Expires an unanswered hurt as a miss once its window has closed, dropping stale jumps. */
    public void poll(int tick) {
        observeTick(tick);
        // A hurt at tick 100 is still open at tick 110 and expires as a miss at tick 111.
        if (pendingHurtTick != NO_TICK && tick - pendingHurtTick > PAIR_WINDOW_TICKS) {
            record(MISS_OFFSET, true);
            pendingHurtTick = NO_TICK;
        }
        if (pendingJumpTick != NO_TICK && tick - pendingJumpTick > PAIR_WINDOW_TICKS) {
            pendingJumpTick = NO_TICK;
        }
    }

    /** Clears all samples and pending state. */
    public void reset() {
        historyHead = 0;
        historySize = 0;
        pendingHurtTick = NO_TICK;
        pendingJumpTick = NO_TICK;
        lastSeenTick = NO_TICK;
        lastOffset = 0;
        lastMissed = false;
        hasResult = false;
        lastResultTime = 0L;
        // Invalidate results but keep the counter growing across sessions so
        // consumers never mistake a new sample for an already-shown one.
        resultSequence++;
    }

    /**
     * @return the share of samples whose offset is within {@code maxOffset},
     *         rounded, or {@link #NO_ACCURACY} without any recorded result.
     */
    public int accuracyPercent(int maxOffset) {
        // An empty history gives NO_ACCURACY rather than 0.
        if (historySize == 0) return NO_ACCURACY;
        int hits = 0;
        for (int i = 0; i < historySize; i++) {
            byte value = history[i];
            // Misses never count as hits, whatever maxOffset is; buffer order does not matter
            // because every filled slot is read.
            if (value != MISS_OFFSET && Math.abs(value) <= maxOffset) hits++;
        }
        // With 40 of 50 samples within range this rounds 80.0 to 80.
        return Math.round(hits * PERCENT_SCALE / historySize);
    }

    public int sampleCount() {
        return historySize;
    }

    public boolean hasResult() {
        return hasResult;
    }

    public int lastOffset() {
        return lastOffset;
    }

    public boolean lastMissed() {
        return lastMissed;
    }

    public long lastResultTime() {
        return lastResultTime;
    }

    /** Increases once per new result, misses included. */
    public int resultSequence() {
        return resultSequence;
    }

    private void record(byte value, boolean missed) {
        history[historyHead] = value;
        historyHead = (historyHead + 1) % HISTORY_CAPACITY;
        if (historySize < HISTORY_CAPACITY) historySize++;
        // A miss reports an offset of 0, so callers must check lastMissed to tell it from a
        // perfect reset.
        lastOffset = missed ? 0 : value;
        lastMissed = missed;
        hasResult = true;
        lastResultTime = System.currentTimeMillis();
        resultSequence++;
    }

    /** Drops pending state when the tick counter goes backwards. */
    private void observeTick(int tick) {
        // History is kept; only pending pairs that refer to the old counter are dropped.
        if (lastSeenTick != NO_TICK && tick < lastSeenTick) {
            pendingHurtTick = NO_TICK;
            pendingJumpTick = NO_TICK;
        }
        lastSeenTick = tick;
    }
}
