/*
 * The PcmSink that WhisperTranscriber registers on AudioSpectrum while recognition is wanted. Each
 * captured batch is brought to what the whisper engine takes, 16 kHz mono float: every output
 * sample is the mean of the input samples it spans (a sample is repeated when the input rate is
 * lower), with the part of a span left at the end of a batch carried into the next one. The buffer
 * notes when its first sample was heard, in System.nanoTime units, from the arrival time of the
 * batch that started it, and holds at most the last 30 seconds. take hands the buffered audio out
 * as a Window once enough of it is held, and clear drops it.
 */
package evo.systems.base.media.whisper;

import evo.systems.base.media.PcmSink;

final class SpeechBuffer implements PcmSink {
    /** The sample rate whisper.cpp works at (WHISPER_SAMPLE_RATE). */
    static final int RATE = 16_000;

    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    /** One whisper window: 30 seconds. */
    private static final int CAPACITY = 30 * RATE;

    private final float[] samples = new float[CAPACITY];
    private int length;
    private long startNanos;

    /** Input rate the carried span belongs to, its sum, sample count and covered length. */
    private int rate;
    private double sum;
    private int summed;
    private double consumed;
    private float held;

    /** Buffered 16 kHz audio whose first sample was heard at startNanos. */
    record Window(float[] samples, long startNanos) {

        /** The time of a point given in whisper's 10 ms units from the window's start. */
        long nanosAt(long centiseconds) {
            return startNanos + centiseconds * (NANOS_PER_SECOND / 100L);
        }
    }

    @Override
    public synchronized void accept(float[] mono, int count, int rate) {
        // The batch was read just now, so its last sample was heard about now.
        long heardNanos = System.nanoTime();
        if (rate != this.rate) {
            this.rate = rate;
            resetSpan();
        }
        double step = (double) rate / RATE;
        int before = length;
        for (int index = 0; index < count; index++) {
            sum += mono[index];
            summed++;
            consumed++;
            // At 48 kHz a step is 3 input samples, so every third sample closes one output
            // sample; below 16 kHz one input sample closes several, which repeat its value.
            while (consumed >= step) {
                if (summed > 0) {
                    held = (float) (sum / summed);
                    sum = 0.0;
                    summed = 0;
                }
                push(held);
                consumed -= step;
            }
        }
        if (before == 0 && length > 0) {
            startNanos = heardNanos - length * NANOS_PER_SECOND / RATE;
        }
    }

    /** All buffered audio once at least {@code minSamples} are held, else null; the buffer empties. */
    synchronized Window take(int minSamples) {
        if (length < minSamples || length == 0) {
            return null;
        }
        float[] taken = new float[length];
        System.arraycopy(samples, 0, taken, 0, length);
        length = 0;
        return new Window(taken, startNanos);
    }

    synchronized void clear() {
        length = 0;
        resetSpan();
    }

    private void resetSpan() {
        sum = 0.0;
        summed = 0;
        consumed = 0.0;
    }

    /** Appends one output sample; a full buffer first drops its oldest second. */
    private void push(float value) {
        if (length == CAPACITY) {
            System.arraycopy(samples, RATE, samples, 0, CAPACITY - RATE);
            length -= RATE;
            startNanos += NANOS_PER_SECOND;
        }
        samples[length++] = value;
    }
}
