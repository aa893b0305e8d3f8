/*
 * Poses a wing model each frame from the player's lifetime. apply first scales the root bones from
 * their base scale, then sets the rotations of named bones to their base rotation plus a cosine
 * offset of one shared phase. Each call rebuilds the pose from the base map, so nothing adds up
 * between frames. A base array holds rotation at indices 0-2 and scale at 6-8.
 */
package evo.systems.cosmetic.animation;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class DemonWingAnimator {
    private static DemonWingAnimator instance;

    private static final float TIME_WRAP_SECONDS = 360f;
    private static final float ROOT_SCALE = 0.6f;

    /**
     * Used when a bone has no base entry: zero rotation and unit scale.
     */
    private static final float[] DEFAULT_BASE =
            {0, 0, 0, 0, 0, 0, 1, 1, 1};

    public static DemonWingAnimator getInstance() {
        if (instance == null) {
            instance = new DemonWingAnimator();
        }
        return instance;
    }

    public void apply(GeoModel model,
                      Map<String, float[]> base,
                      AbstractClientPlayer player) {

        // Phase in degrees at 200 per second, so one flap takes 1.8 s; at 0.45 s, t=90 and cos is
        // 0, which puts Wing3 at 10 and 45.
        float t = lifeTime(player) * 200f;

        // применяем масштаб к корневым костям
        for (GeoBone root : model.roots) {
            applyScale(root, base, ROOT_SCALE);
        }

        applyBone(model, base, "Wing3", new float[]{
                cos(t) * 15 + 10,
                45 - cos(t) * 15,
                0
        });

        applyBone(model, base, "Wing2", new float[]{
                cos(t) * 15 + 10,
                -45 + cos(t) * 15,
                0
        });

        // The 50 and 80 offsets make the inner bones lag the wings, and the opposite signs mirror
        // each pair.
        applyBone(model, base, "bone8", new float[]{0, -cos(50 - t) * 20, 0});
        applyBone(model, base, "bone2", new float[]{0, cos(50 - t) * 20, 0});
        applyBone(model, base, "bone9", new float[]{0, -cos(80 - t) * 25, 0});
        applyBone(model, base, "bone3", new float[]{0, cos(80 - t) * 25, 0});
    }

    private float lifeTime(AbstractClientPlayer player) {
        if (player == null) {
            // With no player, wall-clock seconds are used instead, wrapped at 360.
            return (System.currentTimeMillis() % (360 * 1000)) / 1000f;
        }

        float pt = Minecraft.getInstance()
                .getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);

        // At 20 ticks per second this gives smooth seconds. 360 s is exactly 200 cycles, so the
        // wrap causes no jump.
        return ((player.tickCount + pt) / 20f) % TIME_WRAP_SECONDS;
    }

    private void applyBone(GeoModel model,
                           Map<String, float[]> base,
                           String boneName,
                           float[] rot) {

        GeoBone bone = model.findPart(boneName).orElse(null);
        if (bone == null) return;

        float[] b = base.getOrDefault(boneName, DEFAULT_BASE);

        // X and Y offsets are negated, Z is not.
        bone.setRotX(b[0] + (float) Math.toRadians(-rot[0]));
        bone.setRotY(b[1] + (float) Math.toRadians(-rot[1]));
        bone.setRotZ(b[2] + (float) Math.toRadians(rot[2]));
    }

    private void applyScale(GeoBone bone,
                            Map<String, float[]> base,
                            float scaleFactor) {

        float[] b = base.get(bone.name);
        // Roots without a base entry keep their current scale.
        if (b == null) return;

        bone.setScaleX(b[6] * scaleFactor);
        bone.setScaleY(b[7] * scaleFactor);
        bone.setScaleZ(b[8] * scaleFactor);
    }

    private static float cos(float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }
}
