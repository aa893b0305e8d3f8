/*
 * Drives a menu panel's open and close motion from System.nanoTime timestamps, reading the style,
 * durations, hover switch and tilt angle from the SpatialGUIModule singleton on every call.
 * beginOpen or beginClose stamps a start time. Each frame, update turns elapsed time into amount,
 * alpha, hover, sway, eased tilt and recipe zoom, and apply then writes those fields into a
 * PoseStack. A close runs until closeFinished reports true, and the caller then clears it with
 * finishClose.
 */
package evo.systems.spatial;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.render.SpatialGUIModule;

import org.joml.Quaternionf;

/**
 * Time-based motion for the spatial menu — every value is driven by elapsed
 * milliseconds measured against the configured open/close duration, so the
 * animation length is an absolute time regardless of frame rate.
 */
public final class SpatialOpenAnimation {

    /**
     * Styles are matched by equals and switch against module.openStyle(); any other string falls
     * to the defaults, which are soft damping, a fade over FADE_SHARE, no spin or drop, and scale
     * 1.
     */
    public static final String STYLE_UNFOLD = "Unfold";
    public static final String STYLE_POP = "Pop";
    public static final String STYLE_RISE = "Rise";
    public static final String STYLE_FADE = "Fade";

    /* ==================== timing ==================== */
    private static final float NANOS_PER_SECOND = 1_000_000_000f;
    private static final float NANOS_PER_MILLI = 1_000_000f;
    private static final float MAX_FRAME_SECONDS = 0.10f;  // caps a hitch after a stall

    /* ==================== spring ==================== */
    private static final float SPRING_SETTLE = 4.6f;   // decay rate over the open duration

    /* ==================== open-style motion ==================== */
    private static final float POP_DAMPING = 0.52f;    // Pop: under-damped, bounces
    private static final float SOFT_DAMPING = 0.72f;   // other styles: settles smoothly
    private static final float FADE_SHARE = 0.55f;     // non-Fade styles: share of the open spent fading in
    /**
     * Negative, so at amount 0 the panel starts tipped a full 80 degrees about X and swings up to
     * level.
     */
    private static final float UNFOLD_ANGLE = (float) Math.toRadians(-80.0);
    private static final float UNFOLD_MIN_SCALE = 0.92f;
    private static final float POP_MIN_SCALE = 0.55f;
    private static final float RISE_DROP = 0.35f;
    private static final float RISE_ANGLE = (float) Math.toRadians(-18.0);
    private static final float FADE_MIN_SCALE = 0.97f;
    private static final float HINGE = 0.5f;           // hinge axis offset for the entrance spin

    /* ==================== hover ==================== */
    private static final float HOVER_AMPLITUDE = 0.008f;
    private static final float HOVER_PERIOD_SECONDS = 3.6f;
    private static final float SWAY_AMPLITUDE = (float) Math.toRadians(0.35); // ±~0.35° drift
    private static final float SWAY_PERIOD_SECONDS = 5.3f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    /* ==================== cursor tilt & recipe zoom ==================== */
    private static final float TILT_TIME_CONSTANT = 0.12f;   // seconds to chase the pointer
    private static final float RECIPE_TIME_CONSTANT = 0.09f; // seconds to refocus after a recipe change

    /**
     * Together with HALF_RANGE this maps a clamped pointer in [0,1] to [-1,1]; pointer 0.75 gives
     * (0.75 - 0.5) * 2 = 0.5 of the max tilt.
     */
    private static final float CENTER = 0.5f;
    private static final float HALF_RANGE = 2f;

    /**
     * A single quaternion that rotationX and rotationYXZ overwrite in place, so apply allocates
     * none per frame.
     */
    private final Quaternionf rotation = new Quaternionf();
    /**
     * Also sets the phase of hover and sway, which keeps counting from this stamp through a close.
     */
    private long openedAt;
    private long closedAt;
    private boolean closing;
    /** Smoothed tilt about screen-X (pitch) and screen-Y (yaw), radians. */
    private float tiltX;
    private float tiltY;
    /** Smoothed recipe focus scale. */
    private float recipeScale = 1f;
    /**
     * Zero marks a fresh run, so the first update after beginOpen gets dt = 0 and leaves tilt and
     * recipe zoom unmoved.
     */
    private long lastUpdate;

    /**
     * Can exceed 1 while the spring overshoots. apply uses it raw, so hinge briefly goes negative.
     */
    private float amount;
    private float alpha;
    private float hover;
    private float sway;

    /* ==================== lifecycle ==================== */

    public void beginOpen() {
        openedAt = System.nanoTime();
        closing = false;
        // Tilt is reset here but recipeScale is not; snapRecipeScale sets that directly.
        tiltX = tiltY = 0f;
        lastUpdate = 0L; // first frame of a run has no delta to integrate
    }

    public void beginClose() {
        closedAt = System.nanoTime();
        // lastUpdate is left alone, so the tilt and zoom easing keep running through the close.
        closing = true;
    }

    /**
     * Adopt a new recipe zoom immediately, with no transition.
     */
    public void snapRecipeScale(float scale) {
        recipeScale = scale;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean closeFinished() {
        // Compares against the raw configured duration, while update guards it with Math.max(1,
        // ...); a duration of 0 finishes on the first check.
        return closing && elapsedMillis(closedAt, System.nanoTime()) >= SpatialGUIModule.INSTANCE.closeDurationMs();
    }

    public void finishClose() {
        // Only clears the flag. The next update then takes the open branch against the old
        // openedAt, which has long since settled.
        closing = false;
    }

    /**
     * Integrate one frame. {@code pointerX}/{@code pointerY} are the cursor
     * position normalized to [0,1] across the viewport; pass {@link Float#NaN}
     * to ease the tilt back to level.
     * {@code targetRecipeScale} is the focus the zoom eases toward.
     */
    public void update(float pointerX, float pointerY, float targetRecipeScale) {
        SpatialGUIModule module = SpatialGUIModule.INSTANCE;
        long now = System.nanoTime();
        // The cap means a 0.5 s stall counts as 0.1 s, so the tilt blend is about 0.57 rather than
        // jumping almost fully to target.
        float dt = lastUpdate == 0L ? 0f : Math.min((now - lastUpdate) / NANOS_PER_SECOND, MAX_FRAME_SECONDS);
        lastUpdate = now;
        String style = module.openStyle();

        if (closing) {
            // Collapse over the configured absolute duration.
            float progress = clamp01(elapsedMillis(closedAt, now) / Math.max(1f, module.closeDurationMs()));
            amount = 1f - progress * progress * progress;
            alpha = 1f - progress * progress;
        } else {
            // Left unclamped, because spring clamps at 0 and 1 itself.
            float openProgress = elapsedMillis(openedAt, now) / Math.max(1f, module.openDurationMs());
            amount = spring(openProgress, STYLE_POP.equals(style) ? POP_DAMPING : SOFT_DAMPING);
            // Outside Fade, alpha is done at 55% of the open. At progress 0.275 the ratio is 0.5,
            // fadeRemaining is 0.5, and alpha is 0.875.
            float fadeRemaining = 1f - clamp01(STYLE_FADE.equals(style) ? openProgress : openProgress / FADE_SHARE);
            alpha = 1f - fadeRemaining * fadeRemaining * fadeRemaining;
        }

        float seconds = (now - openedAt) / NANOS_PER_SECOND;
        float settledAmount = clamp01(amount);
        // Hover and the matching sway drift fade in with the open and
        // vanish as it closes.
        hover = module.hoverEnabled()
                ? (float) Math.sin(seconds * TWO_PI / HOVER_PERIOD_SECONDS) * HOVER_AMPLITUDE * settledAmount
                : 0f;
        sway = module.hoverEnabled()
                ? (float) Math.sin(seconds * TWO_PI / SWAY_PERIOD_SECONDS) * SWAY_AMPLITUDE * settledAmount
                : 0f;

        // Cursor-follow tilt. [-1,1] off-centre times the configured max angle;
        // easing both toward the target gives a smooth lean that also returns
        // the panel to level while closing or when the pointer is NaN.
        float maxTilt = (float) Math.toRadians(module.tiltDegrees());
        // NaN is tested before clamp01, because Math.min and Math.max pass NaN through.
        float targetYaw = (closing || Float.isNaN(pointerX)) ? 0f : (clamp01(pointerX) - CENTER) * HALF_RANGE * maxTilt;
        float targetPitch = (closing || Float.isNaN(pointerY)) ? 0f : (clamp01(pointerY) - CENTER) * HALF_RANGE * maxTilt;
        // With dt = 0 the factor is 0, so the first frame of a run holds the tilt.
        float tiltBlend = approach(dt, TILT_TIME_CONSTANT);
        tiltY += (targetYaw - tiltY) * tiltBlend;
        tiltX += (targetPitch - tiltX) * tiltBlend;

        // Keeps easing while closing, since it does not check the closing flag.
        recipeScale += (targetRecipeScale - recipeScale) * approach(dt, RECIPE_TIME_CONSTANT);
    }

    public float recipeScale() {
        return recipeScale;
    }

    /** The open-style entrance scale alone, without recipe focus. */
    public float styleScale() {
        return styleScale(SpatialGUIModule.INSTANCE.openStyle());
    }

    public float closeProgress() {
        if (!closing) {
            return 0f;
        }
        // Uses the same progress formula as the closing branch of update, read live instead of
        // from the last frame.
        return clamp01(elapsedMillis(closedAt, System.nanoTime())
                / Math.max(1f, SpatialGUIModule.INSTANCE.closeDurationMs()));
    }

    public float alpha() {
        return alpha;
    }

    /** Applies the motion transform to the pose. */
    public void apply(PoseStack stack) {
        String style = SpatialGUIModule.INSTANCE.openStyle();
        // Runs from 1 when collapsed to 0 when open, and goes below 0 during overshoot.
        float hinge = 1f - amount;

        // Rise sits RISE_DROP (0.35) lower at hinge 1 and climbs into place as amount reaches 1.
        float vertical = hover + (STYLE_RISE.equals(style) ? -hinge * RISE_DROP : 0f);
        if (vertical != 0f) {
            stack.translate(0f, vertical, 0f);
        }

        float spin = switch (style) {
            case STYLE_UNFOLD -> hinge * UNFOLD_ANGLE;
            case STYLE_RISE -> hinge * RISE_ANGLE;
            default -> 0f;
        };
        // Translating by -HINGE, rotating and translating back turns the panel about an X-parallel
        // axis offset by HINGE on Y, not through the origin.
        if (spin != 0f) {
            stack.translate(0f, -HINGE, 0f);
            stack.mulPose(rotation.rotationX(spin));
            stack.translate(0f, HINGE, 0f);
        }

        // Cursor tilt: pitch about screen-X, yaw about screen-Y, plus the
        // hover-matched sway drift. Applied after the entrance spin and
        // before scale.
        if (tiltX != 0f || tiltY != 0f || sway != 0f) {
            // YXZ order applies yaw from tiltY, pitch from tiltX and roll from sway, so the sway
            // drift rotates about screen Z.
            stack.mulPose(rotation.rotationYXZ(tiltY, tiltX, sway));
        }

        float scale = styleScale(style);
        if (scale != 1f) {
            stack.scale(scale, scale, scale);
        }
    }

    private float styleScale(String style) {
        return switch (style) {
            // Scale runs from 0.55 at amount 0 to 1 at amount 1, and rises past 1 during
            // overshoot; Math.max keeps it non-negative.
            case STYLE_POP -> Math.max(0f, POP_MIN_SCALE + (1f - POP_MIN_SCALE) * amount);
            case STYLE_UNFOLD -> UNFOLD_MIN_SCALE + (1f - UNFOLD_MIN_SCALE) * amount;
            case STYLE_FADE -> FADE_MIN_SCALE + (1f - FADE_MIN_SCALE) * amount;
            default -> 1f;
        };
    }

    /** Under-damped spring step response: starts at 0, derivative 0 at t=0, overshoots before settling. */
    private static float spring(float t, float damping) {
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        // Since omega0 = SPRING_SETTLE / damping, the decay rate damping * omega0 is always 4.6.
        // The envelope exp(-4.6) is about 0.01 at t = 1, so the clamp there jumps by at most about
        // 1%.
        float omega0 = SPRING_SETTLE / damping;
        // Pop gives omega0 ≈ 8.85 and wd ≈ 7.56, a visible bounce; soft damping gives omega0 ≈
        // 6.39 and wd ≈ 4.43.
        float wd = omega0 * (float) Math.sqrt(1f - damping * damping);
        return 1f - (float) Math.exp(-damping * omega0 * t)
                * ((float) Math.cos(wd * t) + (damping * omega0 / wd) * (float) Math.sin(wd * t));
    }

    /** First-order approach factor for an exponential ease toward a target, given a frame delta. */
    private static float approach(float dt, float timeConstant) {
        // A 16 ms frame with a 0.12 s constant gives 1 - exp(-0.133) ≈ 0.125. Two frames compound
        // to the same result as one frame of twice the dt, so the easing is frame-rate
        // independent.
        return 1f - (float) Math.exp(-dt / timeConstant);
    }

    /** Elapsed milliseconds between two {@link System#nanoTime()} samples. */
    private static float elapsedMillis(long fromNanos, long toNanos) {
        // The subtraction happens in long before converting to float, so a large nanoTime value
        // does not lose precision in the difference.
        return (toNanos - fromNanos) / NANOS_PER_MILLI;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
