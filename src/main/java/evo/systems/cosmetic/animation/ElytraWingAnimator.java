/*
 * Poses a wing model each time apply is called by adding rotation and scale offsets to a stored
 * bind pose rather than to the bones' current values, so repeated calls do not accumulate. Offsets
 * come from cosine curves over a time in seconds. A per-player weight vector over three movement
 * states eases toward the current state and mixes three sets of curves, so switching between
 * standing, creative flight and elytra gliding crossfades. Root bones get a uniform scale, wings
 * get rotation and scale, and tips get rotation only.
 */
package evo.systems.cosmetic.animation;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Procedural elytra wing animation. On top of the bind pose, a cosine flap is applied to the wing and tip bones, and
 * its values are blended by movement state (main, creative flight, elytra gliding) so the pose changes smoothly when
 * the player switches state.
 */
public final class ElytraWingAnimator {

    private static ElytraWingAnimator instance;

    private static final int MAIN = 0;
    private static final int FLIGHT = 1;
    private static final int ELYTRA = 2;
    /**
     * Each apply moves every weight 10% of the remaining distance to its target; starting at 0, a
     * weight reaches 1 - 0.9^10 ≈ 0.65 after ten calls.
     */
    private static final float BLEND_PER_FRAME = 0.1f;
    /**
     * Every curve rate is a whole number of degrees per second, so rate × 360 s is a whole number
     * of turns and wrapping the time causes no jump in any cosine.
     */
    private static final float TIME_WRAP_SECONDS = 360f;
    /**
     * Indexed by MAIN, FLIGHT, ELYTRA; only the main state shrinks the roots, to 0.9.
     */
    private static final float[] ROOT_SCALE = {0.9f, 1f, 1f};

    /**
     * Bind-pose layout: indices 0-2 are rotation in radians and 6-8 are scale; 3-5 are not read
     * here. This fallback means zero rotation and unit scale.
     */
    private static final float[] DEFAULT_BASE = {0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Keyed by entity id; the arrays are updated in place by smoothedWeights and persist between
     * calls.
     */
    private final Map<Integer, float[]> stateWeights = new ConcurrentHashMap<>();

    public static ElytraWingAnimator getInstance() {
        if (instance == null) {
            instance = new ElytraWingAnimator();
        }
        return instance;
    }

    public void apply(GeoModel model, Map<String, float[]> bindPose, AbstractClientPlayer player) {
        float life = lifeTime(player);
        float[] weights = smoothedWeights(player);
        // Weighted mix of the per-state values; fully in the main state this gives 0.9, fully in
        // flight or gliding it gives 1.
        float rootScale = ROOT_SCALE[0] * weights[MAIN] + ROOT_SCALE[1] * weights[FLIGHT] + ROOT_SCALE[2] * weights[ELYTRA];
        for (GeoBone root : model.roots) {
            applyScale(root, bindPose, rootScale, rootScale, rootScale);
        }

        // Each blend takes one (x, y, z) set per state: main, flight, elytra. lifeTime is in seconds.
        float[] stripWingScale = {1.2f + cos(90f + life * 300f) * 0.2f, 1f, 1.1f};
        float[] wave = {1.2f + cos(90f + life * 600f) * 0.2f, 1f, 1.1f};
        float[] elytraScale = {1.4f, 1f, 1.1f};
        // One blended scale is shared by both wings; only X varies over time, except in the elytra
        // state.
        float[] scale = blend(weights, stripWingScale, wave, elytraScale);

        float[] bladeFlapMain = {cos(-60f + life * 300f) * 10f, -30f + cos(life * 300f) * 20f, 0f};
        float[] bladeFlapFlight = {7.8279f + cos(-60f + life * 600f) * 10f, -27.5839f + cos(life * 600f) * 20f, -12.46225f};
        float[] bladeFlapElytra = {cos(life * 2200f) * -2f, cos(life * 120f) * -5f, cos(30f + life * 120f) * -5f};
        // Rotation values are in degrees; applyBone converts them to radians and flips the signs
        // of X and Y.
        applyBone(model, bindPose, "left_wing", blend(weights, bladeFlapMain, bladeFlapFlight, bladeFlapElytra), scale);

        // For main and flight the right wing mirrors the left by negating Y and Z; the elytra
        // curves differ in rate and phase, so the wings do not move in lockstep while gliding.
        float[] rBladeFlapMain = {cos(-60f + life * 300f) * 10f, 30f + cos(life * 300f) * -20f, 0f};
        float[] rBladeFlapFlight = {7.8279f + cos(-60f + life * 600f) * 10f, 27.5839f + cos(life * 600f) * -20f, 12.46225f};
        float[] rBladeFlapElytra = {cos(30f + life * 2500f) * -2f, cos(life * 120f) * 5f, cos(30f + life * 120f) * 5f};
        applyBone(model, bindPose, "right_wing", blend(weights, rBladeFlapMain, rBladeFlapFlight, rBladeFlapElytra), scale);

        float[] tipWaveMain = {0f, cos(90f + life * 300f) * -20f, 0f};
        float[] tipWaveFlight = {0f, cos(90f + life * 600f) * -20f, 0f};
        float[] tipWaveElytra = {0f, cos(-90f + life * 120f) * -10f, 0f};
        // Tips pass a null scale, so applyBone sets only their rotation and leaves their scale as
        // it was.
        applyBone(model, bindPose, "left_tip", blend(weights, tipWaveMain, tipWaveFlight, tipWaveElytra), null);

        float[] rTipWaveMain = {0f, cos(90f + life * 300f) * 20f, 0f};
        float[] rTipWaveFlight = {0f, cos(90f + life * 600f) * 20f, 0f};
        float[] rTipWaveElytra = {0f, cos(life * 120f) * 10f, 0f};
        applyBone(model, bindPose, "right_tip", blend(weights, rTipWaveMain, rTipWaveFlight, rTipWaveElytra), null);
    }

    private float lifeTime(AbstractClientPlayer player) {
        if (player == null) {
            // Without a player, wall-clock milliseconds wrap at 360000; for example, 1234567 ms
            // becomes 154567 ms, or 154.567 s.
            return (System.currentTimeMillis() % ((long) TIME_WRAP_SECONDS * 1000L)) / 1000f;
        }
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ticks run at 20 per second, and the partial tick smooths time between them; tick 100
        // with partial 0.5 gives 5.025 s.
        return ((player.tickCount + partial) / 20f) % TIME_WRAP_SECONDS;
    }

    private float[] smoothedWeights(AbstractClientPlayer player) {
        if (player == null) {
            return new float[]{1f, 0f, 0f};
        }
        // Caps memory by discarding every player's weights, so after a clear each player briefly
        // starts again from the main state.
        if (stateWeights.size() > 128) {
            stateWeights.clear();
        }
        float[] weights = stateWeights.computeIfAbsent(player.getId(), id -> new float[]{1f, 0f, 0f});

        // Gliding takes precedence over creative flight, which takes precedence over the main
        // state.
        int target = player.isFallFlying() ? ELYTRA : player.getAbilities().flying ? FLIGHT : MAIN;
        float sum = 0f;
        for (int i = 0; i < weights.length; i++) {
            // Example: weights {1, 0, 0} with target ELYTRA become {0.9, 0, 0.1}; the sum stays 1
            // apart from float rounding.
            weights[i] += ((i == target ? 1f : 0f) - weights[i]) * BLEND_PER_FRAME;
            sum += weights[i];
        }
        // Normalizing removes float drift, and returning a new array keeps callers from changing
        // the stored weights.
        float[] normalized = new float[weights.length];
        for (int i = 0; i < weights.length; i++) {
            normalized[i] = weights[i] / sum;
        }
        return normalized;
    }

    private float[] blend(float[] w, float[] main, float[] flight, float[] elytra) {
        return new float[]{
                main[0] * w[MAIN] + flight[0] * w[FLIGHT] + elytra[0] * w[ELYTRA],
                main[1] * w[MAIN] + flight[1] * w[FLIGHT] + elytra[1] * w[ELYTRA],
                main[2] * w[MAIN] + flight[2] * w[FLIGHT] + elytra[2] * w[ELYTRA]
        };
    }

    private void applyBone(GeoModel model, Map<String, float[]> bindPose, String name, float[] rot, float[] scale) {
        GeoBone bone = model.findPart(name).orElse(null);
        if (bone == null) {
            return;
        }
        // A bone missing from the bind pose is still animated, starting from zero rotation and
        // unit scale.
        float[] base = bindPose.getOrDefault(name, DEFAULT_BASE);
        // X and Y offsets are negated and Z is not; each offset is added in radians to the
        // bind-pose angle.
        bone.setRotX(base[0] + (float) Math.toRadians(-rot[0]));
        bone.setRotY(base[1] + (float) Math.toRadians(-rot[1]));
        bone.setRotZ(base[2] + (float) Math.toRadians(rot[2]));
        if (scale != null) {
            bone.setScaleX(base[6] * scale[0]);
            bone.setScaleY(base[7] * scale[1]);
            bone.setScaleZ(base[8] * scale[2]);
        }
    }

    private void applyScale(GeoBone bone, Map<String, float[]> bindPose, float sx, float sy, float sz) {
        // Unlike applyBone, a root with no bind-pose entry is left untouched.
        float[] base = bindPose.get(bone.name);
        if (base == null) {
            return;
        }
        bone.setScaleX(base[6] * sx);
        bone.setScaleY(base[7] * sy);
        bone.setScaleZ(base[8] * sz);
    }

    /**
     * Takes degrees, because every curve above is written in degrees.
     */
    private static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }
}
