/*
 * Keeps the most recent encoded frames in arrival order, bounded by a time window and a byte
 * budget. Each change re-trims the buffer, and every method is synchronized so producer and
 * readers can share it.
 */
package evo.systems.replay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class FrameRingBuffer {
    /**
     * trim never shrinks the buffer below this many frames, even when they exceed the window or
     * budget.
     */
    private static final int MIN_FRAMES = 2;

    private final ArrayDeque<EncodedFrame> frames = new ArrayDeque<>();
    private long windowMillis;
    private long budgetBytes;
    private long usedBytes;

    public FrameRingBuffer(long windowMillis, long budgetBytes) {
        this.windowMillis = windowMillis;
        this.budgetBytes = budgetBytes;
    }

    public synchronized void resize(long windowMillis, long budgetBytes) {
        this.windowMillis = windowMillis;
        this.budgetBytes = budgetBytes;
        trim();
    }

    /**
     * The cutoff is measured from the frame added last.
     */
    public synchronized void add(EncodedFrame frame) {
        frames.addLast(frame);
        usedBytes += frame.payload().length;
        trim();
    }

    public synchronized List<EncodedFrame> snapshot() { return new ArrayList<>(frames); }

    public synchronized void clear() {
        frames.clear();
        usedBytes = 0;
    }

    public synchronized int frameCount() { return frames.size(); }

    public synchronized long usedBytes() { return usedBytes; }

    public synchronized long spanMillis() {
        EncodedFrame first = frames.peekFirst();
        EncodedFrame last = frames.peekLast();
        return first == null || last == null ? 0 : last.timestampMillis() - first.timestampMillis();
    }

    // Drops the oldest frames while they fall outside the time window or the byte budget is exceeded.
    private void trim() {
        EncodedFrame newest = frames.peekLast();
        if (newest == null) return;
        // With the newest frame at 10000 ms and a 3000 ms window, the cutoff is 7000, so a frame
        // at 6900 is dropped.
        long cutoff = newest.timestampMillis() - windowMillis;
        while (frames.size() > MIN_FRAMES) {
            EncodedFrame oldest = frames.peekFirst();
            if (oldest == null) break;
            if (oldest.timestampMillis() >= cutoff && usedBytes <= budgetBytes) break;
            frames.pollFirst();
            usedBytes -= oldest.payload().length;
        }
    }
}
