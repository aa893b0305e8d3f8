/*
 * Measures which capture profile this machine sustains. start applies the first candidate, the
 * highest capture height at the highest framerate, and every captureFrame calls advance, which
 * ends a stage after a fixed window. A stage passes when the frames that came back from the
 * encoders reach most of the target rate and the capture dropped few of them; the first passing
 * candidate is applied with a memory limit sized from its measured frame bytes, and when none
 * passes the last one stays. onFrame runs on encoder workers, so the counters are atomic.
 */
package evo.systems.replay;

import evo.systems.base.modules.impl.misc.ReplayModule;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class AutoTune {
    private static final AutoTune INSTANCE = new AutoTune();

    /** Framerates tried at each capture height, highest first. */
    private static final int[] FRAMERATES = {60, 30};
    /** Frames of the first part of a stage are ignored while the new profile settles. */
    private static final long WARMUP_MILLIS = 500L;
    private static final long STAGE_MILLIS = 2_500L;
    /** Share of the target framerate a stage has to deliver to pass. */
    private static final float PASS_RATIO = 0.9f;
    /** Share of the delivered frames that may be dropped in a passing stage. */
    private static final float DROP_RATIO = 0.05f;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final int MEMORY_STEP_MEGABYTES = 32;
    private static final int MIN_MEMORY_MEGABYTES = 64;
    private static final int MAX_MEMORY_MEGABYTES = 1024;
    private static final float MILLIS_PER_SECOND = 1000f;
    private static final int PERCENT_SCALE = 100;
    private static final String LABEL_TUNING = "Tuning ";
    private static final String PERCENT = "%";

    private final int[] heights = ReplayModule.captureHeights();
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();

    private volatile boolean active;
    private int stage;
    private long stageStartMillis;
    private long droppedAtStart;

    private AutoTune() {
    }

    public static AutoTune getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    /** A repeated start while tuning runs is ignored. */
    public synchronized void start() {
        if (active) {
            return;
        }
        stage = 0;
        active = true;
        beginStage();
    }

    /**
     * Ticks the measurement and reports whether tuning still runs, so the caller keeps capturing
     * while it does.
     */
    public synchronized boolean advance() {
        if (!active) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - stageStartMillis < STAGE_MILLIS) {
            return true;
        }
        int count = frames.get();
        long dropped = ReplayCapture.droppedFrames() - droppedAtStart;
        float seconds = (STAGE_MILLIS - WARMUP_MILLIS) / MILLIS_PER_SECOND;
        int fps = targetFps();
        boolean last = stage + 1 >= stageCount();
        if (count >= fps * seconds * PASS_RATIO && dropped <= count * DROP_RATIO || last) {
            long frameBytes = count == 0 ? 0L : bytes.get() / count;
            finish(frameBytes);
            return false;
        }
        stage++;
        beginStage();
        return true;
    }

    /** Counts a frame encoded during the measured part of the stage. */
    public void onFrame(int width, int height, EncodedFrame frame) {
        if (!active || frame.timestampMillis() < stageStartMillis + WARMUP_MILLIS) {
            return;
        }
        frames.incrementAndGet();
        bytes.addAndGet(frame.payload().length);
    }

    public ReplayStatus status() {
        if (!active) {
            return ReplayStatus.NONE;
        }
        float stageProgress = Math.min(1f,
                (System.currentTimeMillis() - stageStartMillis) / (float) STAGE_MILLIS);
        float progress = (stage + stageProgress) / stageCount();
        return new ReplayStatus(ReplayStatus.Kind.TUNING,
                LABEL_TUNING + Math.round(progress * PERCENT_SCALE) + PERCENT, progress);
    }

    private int stageCount() {
        return heights.length * FRAMERATES.length;
    }

    private int targetHeight() {
        return heights[stage / FRAMERATES.length];
    }

    private int targetFps() {
        return FRAMERATES[stage % FRAMERATES.length];
    }

    private void beginStage() {
        ReplayModule module = ReplayModule.INSTANCE;
        module.applyCaptureProfile(targetHeight(), targetFps(), Math.round(module.memoryLimit.getCurrent()));
        frames.set(0);
        bytes.set(0L);
        droppedAtStart = ReplayCapture.droppedFrames();
        stageStartMillis = System.currentTimeMillis();
    }

    /**
     * Sizes the memory limit to hold the buffer window at the measured frame size, rounded up to
     * the slider's step and kept within its range.
     */
    private void finish(long frameBytes) {
        ReplayModule module = ReplayModule.INSTANCE;
        long needed = frameBytes * targetFps() * module.bufferMillis() / (long) MILLIS_PER_SECOND;
        long megabytes = (needed + BYTES_PER_MEGABYTE - 1) / BYTES_PER_MEGABYTE;
        megabytes = (megabytes + MEMORY_STEP_MEGABYTES - 1) / MEMORY_STEP_MEGABYTES * MEMORY_STEP_MEGABYTES;
        int limit = Math.clamp(megabytes, MIN_MEMORY_MEGABYTES, MAX_MEMORY_MEGABYTES);
        module.applyCaptureProfile(targetHeight(), targetFps(), limit);
        active = false;
    }
}
