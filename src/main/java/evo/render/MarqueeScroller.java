/*
 * Computes the horizontal offset for overflowing labels, all driven by one static phase and clock.
 * Callers report overflows through observe and read positions through offset; both first call
 * rollFrame. rollFrame runs at most once per FrameClock frame, where it folds the last frame's
 * widest overflow into the smoothed value, clears the pending maximum and advances the phase. A
 * label's width therefore changes the slide speed only from the next frame onward, and gradually.
 */
package evo.render;

import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.util.time.FrameClock;

// One shared scroll for overflowing label text. Keeping a single phase means every label offsets in step. The travel
// is a two-pole pendulum — it scrolls out to show the tail, holds, scrolls back to the head, holds — never a
// wrap-around, so the beginning and the end of a label are each shown in full.
//
// The clock is FrameClock and advances at most once per frame. The slide duration follows a smoothed estimate of
// the widest overflow observed each frame, clamped between a minimum and maximum time.
public final class MarqueeScroller {
    /**
     * Converts the tracked overflow into a slide duration.
     */
    private static final float SPEED_PIXELS_PER_SECOND = 20f;
    // Dwell at each end of the travel, relative to the deliberate motion token.
    private static final float PAUSE_FACTOR = 1.8f;
    private static final float MILLIS_PER_SECOND = 1000f;
    // The slide takes this long to cross the tracked overflow, clamped to these bounds.
    private static final float MIN_SLIDE_MILLIS = 500f;
    private static final float MAX_SLIDE_MILLIS = 6000f;
    // The smallest distance the scroll is timed over.
    private static final float MIN_TRACKED_OVERFLOW = 8f;
    // Time constant with which the tracked overflow chases the widest label seen.
    private static final float SMOOTHING_TAU_MILLIS = 240f;
    private static final float SMOOTH_THREE = 3f;
    private static final float SMOOTH_TWO = 2f;
    private static final float ZERO = 0f;
    private static final float ONE = 1f;
    private static final float FULL_CYCLE = 1f;
    /**
     * Public so callers can use the same threshold when deciding whether a label overflows.
     */
    public static final float MIN_SCROLL_OVERFLOW = 1.5f;

    // -1 until the first frame, so the gate is meaningful even when the frame counter itself is 0.
    private static long observedFrame = -1L;
    /**
     * Maximum of the current frame, cleared in rollFrame.
     */
    private static float pendingMaxOverflow;
    private static float trackedMaxOverflow = MIN_TRACKED_OVERFLOW;
    /**
     * Position in the full cycle, from 0 up to just below 1, shared by every label.
     */
    private static float phase;

    private MarqueeScroller() {
    }

    // Offers one measured overflow to the pending maximum of the current frame.
    public static void observe(float overflowPixels) {
        // Rolling first keeps a value from a new frame out of the previous frame's maximum.
        rollFrame();
        if (overflowPixels > pendingMaxOverflow) {
            pendingMaxOverflow = overflowPixels;
        }
    }

    // Horizontal scroll offset for something overflowing by the given amount.
    public static float offset(float overflowPixels) {
        rollFrame();
        // Overflows of 1.5 pixels or less stay at zero instead of scrolling.
        if (overflowPixels <= MIN_SCROLL_OVERFLOW) {
            return ZERO;
        }
        // Every label gets the same fraction of its own overflow; with travel 0.5, an overflow of
        // 40 gives 20.
        return overflowPixels * normalisedTravel();
    }

    // Position in the pause / slide out / pause / slide back cycle, from 0 (head) to 1 (tail).
    private static float normalisedTravel() {
        float pauseMillis = pauseMillis();
        float slideMillis = slideMillis();
        // Example: a deliberate duration of 200 gives a 360 ms pause, and a tracked overflow of 40
        // gives a 2000 ms slide, so the cycle is 4720 ms.
        float cycleMillis = (pauseMillis + slideMillis) * SMOOTH_TWO;
        if (cycleMillis <= ZERO) {
            return ZERO;
        }

        float pauseFraction = pauseMillis / cycleMillis;
        float slideFraction = slideMillis / cycleMillis;
        if (phase < pauseFraction) {
            return ZERO;
        }
        if (phase < pauseFraction + slideFraction) {
            return smoothstep((phase - pauseFraction) / slideFraction);
        }
        if (phase < pauseFraction * SMOOTH_TWO + slideFraction) {
            return FULL_CYCLE;
        }
        // Slide back, mirroring the slide out so it ends at 0 as the phase wraps.
        return ONE - smoothstep((phase - pauseFraction * SMOOTH_TWO - slideFraction) / slideFraction);
    }

    private static float pauseMillis() {
        return HudMetrics.motion(MotionRole.DELIBERATE) * PAUSE_FACTOR;
    }

    private static float slideMillis() {
        // Example: the minimum tracked overflow of 8 gives 400 ms, which is raised to the 500 ms
        // floor.
        float crossing = trackedMaxOverflow / SPEED_PIXELS_PER_SECOND * MILLIS_PER_SECOND;
        return Math.max(MIN_SLIDE_MILLIS, Math.min(crossing, MAX_SLIDE_MILLIS));
    }

    // Rolls a new frame when the counter has moved, then advances the clock and smooths the overflow that was pending.
    private static void rollFrame() {
        long frame = FrameClock.frame();
        if (frame == observedFrame) {
            return;
        }
        observedFrame = frame;
        float deltaMillis = FrameClock.deltaMillis();

        float target = Math.max(pendingMaxOverflow, MIN_TRACKED_OVERFLOW);
        // Frame-rate independent exponential smoothing; with a 16 ms frame, alpha is about 1 -
        // e^(-16/240), about 0.064.
        float alpha = ONE - (float) Math.exp(-deltaMillis / SMOOTHING_TAU_MILLIS);
        trackedMaxOverflow += (target - trackedMaxOverflow) * alpha;
        pendingMaxOverflow = ZERO;

        float cycleMillis = (pauseMillis() + slideMillis()) * SMOOTH_TWO;
        if (cycleMillis > ZERO) {
            // The cycle uses the newly smoothed slide time, and the remainder keeps the phase
            // below 1.
            phase = (phase + deltaMillis / cycleMillis) % FULL_CYCLE;
        }
    }

    private static float smoothstep(float t) {
        // Clamps to 0..1 so the eased value can never overshoot.
        float clamped = t < 0 ? 0 : Math.min(t, 1);
        return clamped * clamped * (SMOOTH_THREE - SMOOTH_TWO * clamped);
    }
}
