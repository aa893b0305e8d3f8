/*
 * Holds one channel's recent chunks in arrival order and keeps a running byte total. Every add or
 * resize drops the chunks older than the window measured back from the newest timestamp. All
 * access is synchronized, so adding and snapshotting can happen on different threads.
 */
package evo.systems.replay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio chunks of the last {@code windowMillis} of one channel, measured back from the newest
 * chunk. Also tracks the bytes held.
 */
public final class AudioRingBuffer {

    private final ArrayDeque<AudioChunk> chunks = new ArrayDeque<>();
    private long windowMillis;
    private long usedBytes;

    public AudioRingBuffer(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    /**
     * Shrinking the window trims at once, while growing it keeps what is held and lets more
     * accumulate.
     */
    public synchronized void resize(long windowMillis) {
        this.windowMillis = windowMillis;
        trim();
    }

    public synchronized void add(AudioChunk chunk) {
        chunks.addLast(chunk);
        usedBytes += chunk.samples().length;
        trim();
    }

    /**
     * The buffered chunks overlapping a time window.
     *
     * @param fromMillis window start in session time
     * @param toMillis window end in session time
     * @return the overlapping chunks, oldest first
     */
    public synchronized List<AudioChunk> snapshot(long fromMillis, long toMillis) {
        List<AudioChunk> result = new ArrayList<>();
        for (AudioChunk chunk : chunks) {
            // Both ends are inclusive, so a chunk that ends exactly at fromMillis is still
            // returned.
            if (chunk.timestampMillis() + durationMillis(chunk) >= fromMillis
                    && chunk.timestampMillis() <= toMillis) {
                result.add(chunk);
            }
        }
        return result;
    }

    public synchronized void clear() {
        chunks.clear();
        usedBytes = 0L;
    }

    public synchronized long usedBytes() {
        return usedBytes;
    }

    public static long durationMillis(AudioChunk chunk) {
        // An 8820-byte stereo chunk gives 8820000 / 44100 = 200, then 200 / 4 = 50 ms.
        return chunk.samples().length * 1000L / AudioCapture.SAMPLE_RATE
                / AudioCapture.BYTES_PER_FRAME;
    }

    private void trim() {
        AudioChunk newest = chunks.peekLast();
        if (newest == null) {
            return;
        }
        // With a 10000 ms window and the newest chunk at 25000, the cutoff is 15000, so a chunk
        // stamped 14950 is dropped and its bytes are subtracted from the total.
        long cutoff = newest.timestampMillis() - windowMillis;
        AudioChunk oldest;
        while ((oldest = chunks.peekFirst()) != null && oldest.timestampMillis() < cutoff) {
            chunks.pollFirst();
            usedBytes -= oldest.samples().length;
        }
    }
}
