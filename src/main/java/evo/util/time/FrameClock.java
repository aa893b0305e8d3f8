/*
 * Tracks global per-frame timing in static fields: each advance() measures time since the previous
 * call via System.nanoTime, storing that delta in milliseconds, adding it to the total and
 * counting frames.
 */
package evo.util.time;

public final class FrameClock {

    private static final float NANOS_PER_MILLI = 1_000_000F;
    private static final float MAX_DELTA_MS = 50F;
    private static final float MIN_DELTA_MS = 0F;

    private static long lastNanos;
    private static float deltaMillis;
    private static double elapsedMillis;
    private static long frame;

    private FrameClock() {
    }

    public static void advance() {
        final long now = System.nanoTime();
        // The first call only sets the baseline, with zero delta.
        if (lastNanos == 0L) {
            lastNanos = now;
            deltaMillis = 0F;
            frame++;
            return;
        }
        final float rawDelta = (now - lastNanos) / NANOS_PER_MILLI;
        lastNanos = now;
        // Clamping means a 200 ms stall counts as 50 ms.
        deltaMillis = rawDelta < MIN_DELTA_MS ? 0F : Math.min(rawDelta, MAX_DELTA_MS);
        elapsedMillis += deltaMillis;
        frame++;
    }

    public static float deltaMillis() {
        return deltaMillis;
    }

    public static double elapsedMillis() {
        return elapsedMillis;
    }

    public static long frame() {
        return frame;
    }
}
