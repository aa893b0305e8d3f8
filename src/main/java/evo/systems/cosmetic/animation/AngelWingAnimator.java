/*
 * Poses a wings model with fixed procedural motion instead of keyframes. apply derives a phase in
 * degrees from the player's age, scales every root bone with a recorded base to 0.6 of that base,
 * and then sets each named wing bone. It uses a base rotation plus sine and cosine waves of that
 * phase, and optionally a fixed offset. Left and right bones are set in mirrored pairs with the Y
 * and Z signs flipped. Every value replaces the bone's state relative to its recorded base, so
 * frames do not accumulate.
 */
package evo.systems.cosmetic.animation;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Drives the wing bones of a wings model procedurally: every bone is repositioned each frame from a
 * single {@code tick} clock, the root bones are scaled to a fixed 0.6 of their base scale, and the
 * sine-driven rotations and offsets are written relative to each bone's recorded base.
 */
public final class AngelWingAnimator {
    /**
     * Created on the first getInstance call and shared by every caller. It holds no per-player
     * state.
     */
    private static AngelWingAnimator instance;

    public static AngelWingAnimator getInstance() {
        if (instance == null) instance = new AngelWingAnimator();
        return instance;
    }

    private static final float TIME_WRAP_SECONDS = 360.0f;
    /** Root bones are scaled to this factor of their base scale. */
    private static final float ROOT_SCALE = 0.6f;
    /** Neutral base for a bone with no recorded base, so its rest pose is preserved. */
    private static final float[] DEFAULT_BASE = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    /**
     * Write this frame's wing pose to {@code model}'s bones.
     *
     * @param boneBases the bone bases recorded when the model was built; not mutated
     */
    public void apply(GeoModel model, Map<String, float[]> boneBases, AbstractClientPlayer player) {
        // Each second adds 200 degrees of phase, so a wave in tick repeats every 1.8 s.
        float tick = lifeTime(player) * 200.0f;

        // Only roots that have a recorded base are scaled. The scale is set from the base each
        // frame, so it does not compound.
        for (GeoBone root : model.roots) applyScale(root, boneBases, ROOT_SCALE);

        // Left and right wings
        applyBone(model, boneBases, "Left_Wing",
                new float[]{-18.2468f + cos(10 + tick) * 10, -36.3088f + sin(10 + tick) * 15, 18.01613f},
                new float[]{-0.0288f, 0.20524f, 1.18197f});
        // This mirrors Left_Wing: the X rotation and offset are equal, while the Y and Z rotations
        // flip sign.
        applyBone(model, boneBases, "Right_Wing",
                new float[]{-18.2468f + cos(10 + tick) * 10, 36.3088f - sin(10 + tick) * 15, -18.01609f},
                new float[]{-0.0288f, 0.2052f, 1.18197f});

        applyBone(model, boneBases, "bone6",
                new float[]{1.1552f - cos(10 + tick) * 10, -0.543f - cos(tick) * 25, 3.16854f},
                new float[]{-0.90088f, 0.04987f, -0.43119f});
        applyBone(model, boneBases, "bone4",
                new float[]{1.1552f - cos(10 + tick) * 10, 0.543f + cos(tick) * 25, -3.1685f},
                new float[]{0.9009f, 0.04987f, -0.43119f});

        // No offset is passed, so only rotation is written and this bone's offset keeps whatever
        // value it already holds.
        applyBone(model, boneBases, "bone7",
                new float[]{cos(10 + tick) * 5, -sin(10 + tick) * 15, -sin(10 + tick) * 15}, null);
        applyBone(model, boneBases, "bone5",
                new float[]{cos(10 + tick) * 5, sin(10 + tick) * 15, sin(10 + tick) * 15}, null);

        // The waves in this pair use tick with no phase shift, so they move in step with bone6 and
        // bone4 rather than with the wing roots.
        applyBone(model, boneBases, "bone3",
                new float[]{-0.0082f + cos(tick) * 10, 12.49978f, -7.57475f}, new float[]{-0.87628f, 1.75491f, 0.39042f});
        applyBone(model, boneBases, "bone8",
                new float[]{-0.0082f + cos(tick) * 10, -12.4998f, 7.5748f}, new float[]{0.8763f, 1.75491f, 0.39042f});

        applyBone(model, boneBases, "bone2",
                new float[]{6.4724f - cos(60 + tick) * 5, 5.1344f + sin(60 + tick) * 5, -12.5338f}, null);
        applyBone(model, boneBases, "bone9",
                new float[]{6.4724f - cos(60 + tick) * 5, -5.1344f - sin(60 + tick) * 5, 12.5338f}, null);

        applyBone(model, boneBases, "bone10",
                new float[]{6.4876f + cos(200 + tick) * 5, -0.97f + sin(300 + tick) * 5, -6.9044f - sin(220 + tick) * 7},
                new float[]{-0.89933f, -0.02767f, -0.01524f});
        applyBone(model, boneBases, "bone11",
                new float[]{6.4876f + cos(200 + tick) * 5, 0.97f - sin(300 + tick) * 5, 6.9044f + sin(220 + tick) * 7},
                new float[]{0.8993f, -0.0277f, -0.0152f});
    }

    private float lifeTime(AbstractClientPlayer player) {
        // Without a player, the time is wall-clock seconds wrapped at 360 s.
        if (player == null) return (System.currentTimeMillis() % 360000L / 1000.0f);
        Minecraft minecraft = Minecraft.getInstance();
        float f = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Partial tick smooths the motion between ticks. Wrapping at 360 s equals 72000 degrees of
        // phase, which is exactly 200 wave periods, so the wrap causes no visible jump.
        return (player.tickCount + f) / 20.0f % TIME_WRAP_SECONDS;
    }

    /** Set a bone's rotation (degrees) and optional offset relative to its recorded base. */
    private void applyBone(GeoModel model, Map<String, float[]> bases, String bone, float[] rot, float[] offset) {
        GeoBone part = model.findPart(bone).orElse(null);
        if (part == null) return;
        // Base indices 0 to 2 are rotation, 3 to 5 are offset and 6 to 8 are scale. A missing base
        // uses zeros, so the given values become absolute.
        float[] b = bases.getOrDefault(bone, DEFAULT_BASE);
        // Degrees become radians, with X and Y negated, the same sign pattern as the other
        // animators.
        part.setRotX(b[0] + (float) Math.toRadians(-rot[0]));
        part.setRotY(b[1] + (float) Math.toRadians(-rot[1]));
        part.setRotZ(b[2] + (float) Math.toRadians(rot[2]));
        if (offset != null) {
            part.setOffsetX(b[3] + offset[0]);
            part.setOffsetY(b[4] + offset[1]);
            part.setOffsetZ(b[5] + offset[2]);
        }
    }

    /** Set a bone's scale to its recorded base scale times {@code scale}; bones without a base are left alone. */
    private void applyScale(GeoBone bone, Map<String, float[]> bases, float scale) {
        // Roots are matched by their name field against the recorded bases.
        float[] base = bases.get(bone.name);
        if (base == null) return;
        bone.setScaleX(base[6] * scale);
        bone.setScaleY(base[7] * scale);
        bone.setScaleZ(base[8] * scale);
    }

    private static float cos(float deg) {
        return (float) Math.cos(Math.toRadians(deg));
    }

    private static float sin(float deg) {
        return (float) Math.sin(Math.toRadians(deg));
    }
}
