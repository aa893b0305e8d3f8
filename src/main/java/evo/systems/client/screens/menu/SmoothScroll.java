/*
 * Keeps a scroll offset that eases toward a target, driven by wall-clock time, with wheel input
 * adding decaying fling momentum that pushes the target further. Internally both offset and target
 * are zero or negative and kept within [−max, 0], while getValue reports the offset as a positive
 * distance. update must be called every frame. Its first call only primes the clock and moves
 * nothing. setTargetValue, glideTo, jumpTo and scroll change the target between frames, and setMax
 * re-clamps both values whenever the content size changes.
 */
package evo.systems.client.screens.menu;

import evo.util.MinecraftAccess;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SmoothScroll implements MinecraftAccess {

    /** Time-constant of the settle-to-target easing for normal scrolling. */
    private static final double APPROACH_TAU_SECONDS = 0.055;

    /**
     * Settle time-constant used while gliding (see {@link #glideTo(double)}). Looser than
     * {@link #APPROACH_TAU_SECONDS} so programmatic jumps ease in softly.
     */
    private static final double GLIDE_TAU_SECONDS = 0.120;

    /** Time-constant with which fling momentum decays. */
    private static final double FLING_TAU_SECONDS = 0.160;

    /** Fraction of each wheel step that is also added as fling momentum. */
    private static final double FLING_GAIN = 2.40;

    /** Per-frame delta guard so a hitch (resize, GC, world load) never lurches the spring. */
    private static final double MAX_DELTA_SECONDS = 0.05;

    /** Distance from target at which the spring snaps shut. */
    private static final double SETTLE_EPSILON = 0.1;

    /** Velocity floor: below this px/s the momentum is treated as spent and zeroed. */
    private static final double VELOCITY_EPSILON = 1.0;

    private static final double NANOS_PER_SECOND = 1_000_000_000.0;

    /** Upper bound on scroll distance (content extent beyond the viewport). */
    private double max;

    /** Current rendered scroll offset (<= 0 while scrolling down). */
    private double value = 0.0;

    /** Resting target the offset eases toward. */
    private double targetValue = 0.0;

    /** Pixels moved per wheel step in {@link #scroll(double)}. */
    private double speed = 16;

    /** Momentum in px/s added on scroll and burned off by friction. */
    private double velocity;

    /** Last update timestamp, 0 when the clock has not been primed yet. */
    private long lastUpdateNanos;

    /** Set while a programmatic jump should take the slower glide. */
    private boolean gliding;

    /**
     * The steps run in a fixed order: momentum moves the target, the target is clamped, a
     * near-finished approach snaps, and otherwise the offset eases part of the way.
     */
    public void update() {
        double deltaSeconds = deltaSeconds();

        if (this.velocity != 0.0) {
            // Momentum arm: move the resting target (never the rendered value) and
            // burn speed off over time.
            this.targetValue += this.velocity * deltaSeconds;
            // Each frame velocity is multiplied by exp(−dt/0.16); at dt = 0.016 that is about
            // 0.905, so roughly 10% of the speed is lost.
            this.velocity *= Math.exp(-deltaSeconds / FLING_TAU_SECONDS);
            // Zeroing small speeds ends the momentum branch and lets isSettled become true;
            // otherwise exponential decay would never reach exactly zero.
            if (Math.abs(this.velocity) < VELOCITY_EPSILON) {
                this.velocity = 0.0;
            }
        }

        double clampedTarget = this.clamp(this.targetValue);
        // When momentum carries the target past either end, the target is pinned there and the
        // fling is dropped so it stops pushing against the bound.
        if (clampedTarget != this.targetValue) {
            this.targetValue = clampedTarget;
            this.velocity = 0.0;
        }

        double distance = this.targetValue - this.value;
        // The snap makes value exactly equal to the target, which isSettled depends on, and it
        // also ends any glide.
        if (Math.abs(distance) < SETTLE_EPSILON) {
            this.value = this.targetValue;
            this.gliding = false;
            return;
        }

        double tau = this.gliding ? GLIDE_TAU_SECONDS : APPROACH_TAU_SECONDS;
        // The offset covers 1 − exp(−dt/tau) of the remaining distance, which keeps the speed
        // independent of frame rate. At dt = 0.016 and tau = 0.055 that is about 25% of the gap.
        this.value += distance * (1.0 - Math.exp(-deltaSeconds / tau));
        // Keep the eased value inside the scroll range.
        this.value = this.clamp(this.value);
    }

    /**
     * Updates the scroll range and clamps the current target and offset into it.
     */
    public void setMax(double max) {
        // A negative max is treated as 0, which collapses the range so the offset stays at 0.
        this.max = Math.max(0.0, max);
        this.targetValue = this.clamp(this.targetValue);
        this.value = this.clamp(this.value);
    }

    /**
     * This explicit getter takes the place of the Lombok one and negates the stored offset, so
     * callers see a non-negative pixel distance.
     */
    public double getValue() {
        return -this.value;
    }

    /**
     * Sets a new target, dropping any momentum and glide.
     */
    public void setTargetValue(double targetValue) {
        // The target is not clamped here; the next update clamps it. glideTo behaves the same way.
        this.targetValue = targetValue;
        this.velocity = 0.0;
        this.gliding = false;
    }

    /**
     * Programmatic jump that glides toward the target with the slower easing
     * instead of yanking to it.
     */
    public void glideTo(double targetValue) {
        this.targetValue = targetValue;
        this.velocity = 0.0;
        this.gliding = true;
    }

    /**
     * Hard snap with no easing.
     */
    public void jumpTo(double target) {
        // jumpTo clamps immediately because it writes value directly and no easing step follows to
        // correct it.
        this.targetValue = this.clamp(target);
        this.value = this.targetValue;
        this.velocity = 0.0;
        this.gliding = false;
    }

    /**
     * Adds a wheel step to the target and flings part of it as momentum.
     */
    public void scroll(double amount) {
        this.gliding = false;
        // A negative amount scrolls down. For example, amount −1 at speed 16 moves the target by
        // −16 and adds −38.4 px/s of velocity.
        double step = amount * this.speed;
        this.targetValue += step;
        this.velocity += step * FLING_GAIN;
    }

    /** True once the scroll is at rest on its target. */
    public boolean isSettled() {
        return this.velocity == 0.0 && this.value == this.targetValue;
    }

    private double clamp(double v) {
        // Values are limited to [−max, 0]; with max 200, −250 becomes −200 and 5 becomes 0.
        return Math.max(Math.min(v, 0.0), -max);
    }

    private double deltaSeconds() {
        long now = System.nanoTime();
        // A timestamp of 0 means the clock is not yet primed, so the first call records the time
        // and reports no elapsed time.
        if (this.lastUpdateNanos == 0L) {
            this.lastUpdateNanos = now;
            return 0.0;
        }
        double delta = (now - this.lastUpdateNanos) / NANOS_PER_SECOND;
        this.lastUpdateNanos = now;
        // Elapsed time is clamped to [0, 0.05] seconds, so a long stall advances the scroll by at
        // most one 50 ms step.
        return Math.min(Math.max(delta, 0.0), MAX_DELTA_SECONDS);
    }
}
