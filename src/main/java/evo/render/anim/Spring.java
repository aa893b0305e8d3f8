/*
 * Animates one float toward a target with a damped spring. The factories fix the damping and
 * settle constant. The duration comes from either a MotionRole or a raw millisecond base, and it
 * is re-read from HudMetrics on every step. Callers retarget through animateTo or update(target)
 * on each frame. update measures the time since its own previous call on FrameClock, snaps to the
 * target once both position and velocity are tiny, and otherwise advances with a closed-form
 * solution. Value, velocity and timestamp are carried between calls, so a moved target never
 * causes a jump.
 */
package evo.render.anim;

import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.util.time.FrameClock;

/**
 * A damped spring, continuously tracking an animatable target.
 *
 * <p>The transform presets are underdamped and may overshoot slightly; the layout presets
 * are critically damped and approach the target monotonically. {@link #animateTo} may be
 * called every frame with a moved target and the motion stays smooth, because the spring
 * integrates its current value and velocity - it simply redirects.
 *
 * <p>The angular frequency is derived from the nominal duration (a {@link MotionRole} or a
 * raw millis value) and a per-preset settle constant.
 *
 * <p>{@link #update} integrates in wall-clock time since the previous call, capped by
 * {@link #MAX_STEP_MS}.
 */
public final class Spring {

    /** Damping ratio of the overshoot-capable (transform) presets. */
    private static final float OVERSHOOT_DAMPING = 0.7156f;
    /**
     * A value of exactly 1 sends update down the critical (stepCritical) branch, because that
     * branch is taken when damping >= 1.
     */
    private static final float MONOTONIC_DAMPING = 1.0f;

    /** Scales the nominal duration into the spring's angular frequency. */
    private static final float OVERSHOOT_SETTLE_CONSTANT = 5.467f;
    /**
     * Like the overshoot constant, this is multiplied by 1000 and divided by the duration in
     * milliseconds to give omega.
     */
    private static final float MONOTONIC_SETTLE_CONSTANT = 5.834f;

    private static final float MILLIS_PER_SECOND = 1_000.0f;
    /**
     * Keeps angularFrequency from dividing by zero or by a negative duration.
     */
    private static final float MIN_DURATION_MS = 1.0f;

    /** A spring settles exactly instead of lingering below a sub-pixel tail. */
    private static final float SETTLE_EPSILON = 0.001f;
    /**
     * Both this and SETTLE_EPSILON must hold at the same time before update snaps to the target.
     */
    private static final float SETTLE_VELOCITY = 0.001f;
    /** A single update's integration span is capped so a stalled frame can't overshoot the math. */
    private static final double MAX_STEP_MS = 50.0;

    private final float damping;
    private final float settleConstant;

    private MotionRole role;         // null when the base is a raw millis value
    private float baseMillis;

    private float value;
    private float target;
    private float velocity;
    /**
     * The negative sentinel means no step has been taken yet, so the first update integrates zero
     * time.
     */
    private double lastStepMillis = -1.0;

    private Spring(MotionRole role, float baseMillis, float value, float damping, float settleConstant) {
        this.role = role;
        this.baseMillis = baseMillis;
        this.damping = damping;
        this.settleConstant = settleConstant;
        this.value = value;
        // Target starts equal to value and velocity starts at 0, so a new spring reports isSettled
        // until it is retargeted.
        this.target = value;
    }

    /** An overshoot-capable spring whose nominal duration is {@code role}'s, starting at 0. */
    public static Spring transform(MotionRole role) {
        return transform(role, 0f);
    }

    /** An overshoot-capable spring whose nominal duration is {@code role}'s. */
    public static Spring transform(MotionRole role, float initial) {
        return new Spring(role, 0f, initial, OVERSHOOT_DAMPING, OVERSHOOT_SETTLE_CONSTANT);
    }

    public static Spring layout(MotionRole role) {
        return layout(role, 0f);
    }

    public static Spring layout(MotionRole role, float initial) {
        return new Spring(role, 0f, initial, MONOTONIC_DAMPING, MONOTONIC_SETTLE_CONSTANT);
    }

    public static Spring transformMillis(float baseMillis, float initial) {
        return new Spring(null, baseMillis, initial, OVERSHOOT_DAMPING, OVERSHOOT_SETTLE_CONSTANT);
    }

    public static Spring layoutMillis(float baseMillis, float initial) {
        return new Spring(null, baseMillis, initial, MONOTONIC_DAMPING, MONOTONIC_SETTLE_CONSTANT);
    }

    public void setRole(MotionRole role) {
        this.role = role;
    }

    public void setBaseMillis(float baseMillis) {
        // The role is cleared because a non-null role takes precedence over baseMillis everywhere.
        this.role = null;
        this.baseMillis = baseMillis;
    }

    public float baseMillis() {
        // This returns the stored raw value, but angularFrequency passes it through
        // HudMetrics.animDuration after rounding, so the duration actually used may differ.
        return role != null ? HudMetrics.motion(role) : baseMillis;
    }

    /** Retargets the spring. Safe to call every frame, the trajectory continues from {@link #value}. */
    public void animateTo(float target) {
        this.target = target;
    }

    /** Assigns the value with no motion (initial placement, no-animation mode, hard reset). */
    public void jumpTo(float value) {
        this.value = value;
        this.target = value;
        this.velocity = 0f;
        // The clock is stamped so that the next update measures from the jump and not from an
        // older call.
        this.lastStepMillis = FrameClock.elapsedMillis();
    }

    public float value() {
        return value;
    }

    public float target() {
        return target;
    }

    public boolean isSettled() {
        // Uses exact equality, which holds after update's snap writes target and 0 exactly.
        return value == target && velocity == 0f;
    }

    /** Retargets and advances by the frame delta in one call, the common per-frame pattern. */
    public float update(float target) {
        animateTo(target);
        return update();
    }

    /** Boolean form mapping to the 0/1 open-progress axis. */
    public float update(boolean open) {
        return update(open ? 1f : 0f);
    }

    /**
     * Advances the spring to the current wall-clock time and returns the new value.
     * The integration span is the wall-clock time since the previous call (capped by
     * {@link #MAX_STEP_MS}).
     */
    public float update() {
        final double now = FrameClock.elapsedMillis();
        final double wallMillis = lastStepMillis < 0.0 ? 0.0 : now - lastStepMillis;
        // The timestamp advances even when the spring then snaps, so an idle gap is never
        // integrated after a later retarget.
        lastStepMillis = now;

        // This check runs before the dt test, so even a zero-length call can finish a settling
        // spring.
        if (Math.abs(value - target) < SETTLE_EPSILON && Math.abs(velocity) < SETTLE_VELOCITY) {
            value = target;
            velocity = 0f;
            return value;
        }

        // For example, a 120 ms stall is capped at 50 ms, giving dt = 0.05 s. The excess time is
        // dropped, so the motion slows instead of leaping.
        final float dt = (float) Math.min(wallMillis, MAX_STEP_MS) / MILLIS_PER_SECOND;
        // This is true on the first call, on repeated calls within the same clock reading, and if
        // the clock reads earlier than the last step.
        if (dt <= 0f) {
            return value;
        }

        // Working relative to the current target keeps value and velocity continuous when the
        // target moves.
        final float x = value - target; // displacement from the moving target
        final float omega = angularFrequency();

        if (damping >= 1f) {
            stepCritical(x, omega, dt);
        } else {
            stepUnderdamped(x, omega, dt);
        }
        return value;
    }

    /** Reads the nominal duration live and converts it to an angular frequency. */
    private float angularFrequency() {
        final float duration = role != null
                ? HudMetrics.motion(role)
                : HudMetrics.animDuration(Math.round(baseMillis));
        // For example, a 300 ms duration with the overshoot constant gives 5467 / 300 ≈ 18.22
        // rad/s. A 0 ms duration is clamped to 1, giving 5467.
        return settleConstant * MILLIS_PER_SECOND / Math.max(duration, MIN_DURATION_MS);
    }

    /** {@code damping >= 1}: {@code x(t) = (x + (v + w*x)*t) * e^(-w*t)} (repeated-root solution). */
    private void stepCritical(float x, float omega, float dt) {
        final float expTerm = (float) Math.exp(-omega * dt);
        // c is the coefficient of t in x(t), chosen so that x'(0) equals the current velocity.
        final float c = velocity + omega * x;
        value = target + expTerm * (x + c * dt);
        // This is the derivative of the position expression, e^(-wt)(v - w*c*t), so the next step
        // starts consistent.
        velocity = expTerm * (velocity - omega * dt * c);
    }

    /** {@code damping < 1}: the textbook underdamped solution (used by the transform presets). */
    private void stepUnderdamped(float x, float omega, float dt) {
        // With damping 0.7156, the factor sqrt(1 - 0.512) ≈ 0.6985, so omega 18.22 becomes about
        // 12.73 rad/s.
        final float dampedOmega = omega * (float) Math.sqrt(1f - damping * damping);
        final float expTerm = (float) Math.exp(-damping * omega * dt);
        final float cos = (float) Math.cos(dampedOmega * dt);
        final float sin = (float) Math.sin(dampedOmega * dt);
        // Chosen so that the initial derivative, -damping*omega*x + sinCoeff*dampedOmega, equals
        // the current velocity.
        final float sinCoeff = (velocity + damping * omega * x) / dampedOmega;
        value = target + expTerm * (x * cos + sinCoeff * sin);
        // This is the analytic derivative of the position formula above, carried forward as the
        // next step's velocity.
        velocity = expTerm * ((sinCoeff * dampedOmega - damping * omega * x) * cos
                - (x * dampedOmega + damping * omega * sinCoeff) * sin);
    }
}
