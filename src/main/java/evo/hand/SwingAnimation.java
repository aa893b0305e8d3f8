/*
 * Named hand-swing presets, each of which turns one swing progress value into translations, scales
 * and rotations on a PoseStack. Three curves are derived from progress, and each preset weights
 * them by the lower strength factor, the side sign and, for REALISM, dir. Rotations go through a
 * scratch quaternion that every step overwrites. Display names link the presets to a text setting
 * in both directions.
 */
package evo.hand;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;

public enum SwingAnimation {
    SWING("Swing"),
    SWING_TWO("Swing 2"),
    SHIFT("Shift"),
    BREAK("Break"),
    LUNGE("Lunge"),
    SPEAR("Spear"),
    DOWN("Down"),
    JELLY("Jelly"),
    SLAP("Slap"),
    BONK("Bonk"),
    CIRCLE("Circle"),
    REALISM("Realism"),
    STANDARD("Standard");

    /**
     * Cached once so names and fromName do not clone the values array on every call.
     */
    private static final SwingAnimation[] PRESETS = values();

    private static final float HALF_QUARTER_TURN = 45.0F;
    private static final float QUARTER_TURN = 90.0F;
    private static final float FULL_TURN = 360.0F;
    private static final float SWING_SIDE_ANGLE = 20.0F;
    private static final float SWING_STRIKE_ANGLE = 22.0F;
    private static final float STRETCH_STRIKE_STRENGTH = 0.3F;
    private static final float SHIFT_TILT = 60.0F;
    private static final float BREAK_TILT = 30.0F;
    private static final float FORWARD_DISTANCE = 0.2F;
    private static final float LUNGE_STRENGTH_ANGLE = 55.0F;
    private static final float LUNGE_MAX_ANGLE = 80.0F;
    private static final float LUNGE_Y_OFFSET = 10.0F;
    private static final float SPEAR_STRETCH = 0.35F;
    private static final float DOWN_SIDE_DISTANCE = 0.5F;
    private static final float DOWN_VERTICAL_DISTANCE = 0.25F;
    private static final float DOWN_Y_ANGLE = 65.0F;
    private static final float DOWN_X_ANGLE = 110.0F;
    private static final float JELLY_Y_ANGLE = 35.0F;
    private static final float JELLY_STRETCH = 0.65F;
    private static final float SLAP_STRIKE_ANGLE = 120.0F;
    private static final float BONK_Y_ANGLE = 15.0F;
    private static final float BONK_X_ANGLE = 95.0F;
    private static final float REALISM_MAX_STRENGTH = 2.0F;
    private static final float REALISM_MIN_STRENGTH = 0.5F;
    /**
     * The next three constants feed elasticOut, and BACK_OVERSHOOT feeds backOut.
     */
    private static final float ELASTIC_DECAY = 10.0F;
    private static final float ELASTIC_PHASE = 0.75F;
    private static final double ELASTIC_FREQUENCY = (Math.PI * 2.0) / 3.0;
    private static final float BACK_OVERSHOOT = 1.70158F;

    private final String displayName;

    SwingAnimation(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Display names in declaration order, which is the same order the enum constants are listed
     * in.
     */
    public static String[] names() {
        String[] names = new String[PRESETS.length];
        for (int i = 0; i < PRESETS.length; i++) {
            names[i] = PRESETS[i].displayName;
        }
        return names;
    }

    /**
     * Matches the display name exactly, not the constant name; an unknown name or null falls back
     * to STANDARD.
     */
    public static SwingAnimation fromName(String name) {
        for (SwingAnimation p : PRESETS) {
            if (p.displayName.equals(name)) return p;
        }
        return STANDARD;
    }

    /**
     * Each call multiplies onto the current pose, so the order of steps matters: a later rotation
     * turns about axes already rotated by the earlier ones.
     */
    public void apply(PoseStack poseStack, Quaternionf q, int side, float progress, float lower, int dir) {
        // At progress 0 and 1 all three curves are 0. At progress 0.25, anticipation is
        // sin(0.0625π) ≈ 0.195, strike is sin(0.5π) = 1 and peak is ≈ 0.707, so strike peaks
        // early, peak at the midpoint and anticipation near 0.71.
        float anticipation = Mth.sin(progress * progress * Math.PI);
        float strike = Mth.sin(Math.sqrt(progress) * Math.PI);
        float peak = Mth.sin(progress * Math.PI);

        switch (this) {
            case SWING -> {
                // The side * 45 yaw is undone by the last step, so the roll and pitch happen about
                // a diagonal axis and the rest of the pose keeps its original yaw.
                rotateY(poseStack, q, side * (HALF_QUARTER_TURN - anticipation * SWING_SIDE_ANGLE));
                rotateZ(poseStack, q, -side * strike * SWING_SIDE_ANGLE);
                rotateX(poseStack, q, -strike * lower * SWING_STRIKE_ANGLE);
                rotateY(poseStack, q, -side * HALF_QUARTER_TURN);
            }
            case SWING_TWO -> {
                // At mid-swing the depth doubles (scale 2), and the pitch reaches 90 * 0.3 = 27
                // degrees times lower.
                poseStack.scale(1.0F, 1.0F, 1.0F + peak);
                rotateX(poseStack, q, -QUARTER_TURN * peak * lower * STRETCH_STRIKE_STRENGTH);
            }
            case SHIFT, BREAK -> {
                rotateY(poseStack, q, side * QUARTER_TURN);
                // SHIFT and BREAK follow the same steps and differ only in the roll, which is 60
                // degrees for SHIFT and 30 for BREAK.
                rotateZ(poseStack, q, -side * (this == SHIFT ? SHIFT_TILT : BREAK_TILT));
                rotateX(poseStack, q, -QUARTER_TURN - SWING_SIDE_ANGLE * peak * lower);
            }
            case LUNGE -> {
                poseStack.translate(0.0F, 0.0F, -peak * FORWARD_DISTANCE);
                rotateY(poseStack, q, side * HALF_QUARTER_TURN);
                rotateY(poseStack, q, -side * anticipation * SWING_SIDE_ANGLE);
                rotateZ(poseStack, q, -side * strike * SWING_SIDE_ANGLE);
                // The clamp keeps the pitch strength between 55 and 80: lower 1 gives 55, lower
                // 1.2 gives 66, and any lower of about 1.455 or more gives 80.
                rotateX(poseStack, q, -strike * Mth.clamp(lower * LUNGE_STRENGTH_ANGLE, LUNGE_STRENGTH_ANGLE, LUNGE_MAX_ANGLE));
                rotateY(poseStack, q, side * LUNGE_Y_OFFSET);
                rotateX(poseStack, q, -LUNGE_MAX_ANGLE);
                rotateY(poseStack, q, side * 60.0F);
            }
            case SPEAR -> {
                poseStack.translate(0.0F, 0.0F, -peak * FORWARD_DISTANCE);
                poseStack.scale(1.0F, 1.0F, 1.0F + peak * lower * SPEAR_STRETCH);
                rotateX(poseStack, q, -QUARTER_TURN);
            }
            case DOWN -> {
                // At mid-swing this moves the item 0.5 to the left and 0.25 up, and the pitch goes
                // from -110 to -190 degrees.
                poseStack.translate(-peak * DOWN_SIDE_DISTANCE, peak * DOWN_VERTICAL_DISTANCE, 0.0F);
                rotateY(poseStack, q, side * DOWN_Y_ANGLE);
                rotateX(poseStack, q, -DOWN_X_ANGLE - 80.0F * peak);
            }
            case JELLY -> {
                poseStack.translate(0.0F, 0.0F, -peak * FORWARD_DISTANCE);
                rotateY(poseStack, q, side * JELLY_Y_ANGLE);
                // The stretch is small; with progress 0.5 and lower 1 the depth scale is 1 + 0.5 *
                // 0.5 * 0.65 * 0.2 = 1.065.
                poseStack.scale(1.0F, 1.0F, 1.0F + peak * progress * JELLY_STRETCH * lower * 0.2F);
                rotateX(poseStack, q, -QUARTER_TURN);
            }
            case SLAP -> {
                // This pitch and the matching +55 below enclose the two middle rotations, so those
                // turn within a frame tilted by the strike.
                rotateX(poseStack, q, -strike * 55.0F);
                rotateX(poseStack, q, -strike * anticipation * SLAP_STRIKE_ANGLE * lower);
                rotateY(poseStack, q, side * strike * 60.0F);
                rotateX(poseStack, q, strike * 55.0F);
            }
            case BONK -> {
                rotateY(poseStack, q, side * BONK_Y_ANGLE);
                rotateX(poseStack, q, -BONK_X_ANGLE * elasticOut(progress * progress));
            }
            case CIRCLE -> {
                rotateY(poseStack, q, side * BONK_Y_ANGLE);
                // The lerp simplifies to progress - 0.5 * progress * (1 - progress), which runs
                // from 0 to 1 more slowly at first. At progress 0.5 that gives 0.375, backOut
                // gives about 1.005, and the pitch is about -406.8 degrees; the ends are -45 and
                // -405.
                rotateX(poseStack, q, -FULL_TURN * backOut(Mth.lerp(1.0F - progress, progress, progress * 0.5F)) - HALF_QUARTER_TURN);
            }
            case REALISM -> {
                poseStack.scale(1.0F, 1.0F, 1.0F + peak);
                // This is the only case that uses dir; the roll strength is clamped to 0.5 to 2
                // times lower.
                rotateZ(poseStack, q, side * dir * SWING_STRIKE_ANGLE * peak * Mth.clamp(lower, REALISM_MIN_STRENGTH, REALISM_MAX_STRENGTH));
                rotateX(poseStack, q, -QUARTER_TURN * peak * lower * STRETCH_STRIKE_STRENGTH);
                rotateX(poseStack, q, -HALF_QUARTER_TURN * elasticOut(progress * progress) * peak);
            }
            // STANDARD takes this branch and leaves the pose unchanged.
            default -> {}
        }
    }

    /**
     * Returns 2^(-10t) * sin((10t - 0.75) * 2π/3) + 1, which swings around 1 with shrinking
     * oscillation; t = 0.5 gives 0.03125 * 0.5 + 1 = 1.015625. Inputs at or outside 0 and 1 come
     * back unchanged, so the endpoints are exactly 0 and 1.
     */
    private static float elasticOut(float t) {
        if (t <= 0.0F || t >= 1.0F) return t;
        double base = Math.pow(2.0, -ELASTIC_DECAY * t);

        double sine = Math.sin(((t * ELASTIC_DECAY) - (ELASTIC_PHASE)) * (ELASTIC_FREQUENCY));

        return (float)(base * sine + 1.0);
    }

    /**
     * Cubic with backOut(0) = 0 and backOut(1) = 1 that goes past 1 before returning to it; there
     * is no clamping, so input outside 0 to 1 is extrapolated.
     */
    private static float backOut(float t) {
        float x = t - 1.0F;
        return 1.0F + (BACK_OVERSHOOT + 1.0F) * x * x * x + BACK_OVERSHOOT * x * x;
    }

    /**
     * rotationX replaces the quaternion's contents and does not compose with them, so one scratch
     * instance can serve every step; degrees are converted to radians.
     */
    private static void rotateX(PoseStack poseStack, Quaternionf q, float degrees) {
        poseStack.mulPose(q.rotationX(degrees * Mth.DEG_TO_RAD));
    }

    private static void rotateY(PoseStack poseStack, Quaternionf q, float degrees) {
        poseStack.mulPose(q.rotationY(degrees * Mth.DEG_TO_RAD));
    }

    private static void rotateZ(PoseStack poseStack, Quaternionf q, float degrees) {
        poseStack.mulPose(q.rotationZ(degrees * Mth.DEG_TO_RAD));
    }
}
