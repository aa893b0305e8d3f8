/*
 * Layers keyframed animation deltas onto a GeoModel's bones each frame, one call per player per
 * rendered model. apply keeps a PlayerClock for each player and advances it from System.nanoTime.
 * It samples every ambient clip on the shared time, then the clip for the locomotion state from
 * stateOf on a per-state timer that restarts on each state change, then the blink on its own
 * cycle. applyClip writes each sampled track to matching bones. Rotation and position are added to
 * what the bone already holds, so the caller must reset bones before apply, while scale is
 * overwritten from the recorded base.
 */
package evo.systems.cosmetic.animation;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a {@link SkinAnimationData} rig against a {@link GeoModel}. Each frame it samples the
 * ambient clips (independent of the player's movement), the state-driven clip that matches the player's
 * locomotion (walk/sprint/crouch/glide/etc.), and the periodic blink, and writes the sampled deltas
 * onto the bones <em>on top of</em> their current values.
 *
 * <p>Time is real wall-clock ({@link System#nanoTime}), not game ticks, so clips play at the same
 * speed regardless of tick rate. The walk-back decision compares the player's {@code deltaMovement}
 * with its facing.
 */
public final class SkinAnimator {

    private static final float NANOS_PER_SECOND = 1.0e9f;

    /** Cap a single frame's advance so a one-off stall doesn't snap a looping clip over a wrap point. */
    private static final float MAX_DELTA = 0.25f;

    /** Below this squared horizontal speed the player counts as stationary (idle pose). */
    private static final float MOVE_THRESHOLD = 0.0025f;

    /** Forward velocity under which locomotion plays the walk-back clip. */
    private static final float BACKWARD_THRESHOLD = -0.02f;

    /** Downward vertical velocity past which an airborne player is falling, not jumping. */
    private static final float FALL_THRESHOLD = -0.12f;

    /** Seconds between two blinks. */
    private static final float BLINK_INTERVAL = 4.5f;

    private static final float DEGREES_TO_RADIANS = 0.017453292f;

    /**
     * Created on the first getInstance call and then shared by every caller, so the clocks of all
     * players live in this one instance.
     */
    private static SkinAnimator instance;

    public static SkinAnimator getInstance() {
        if (instance == null) instance = new SkinAnimator();
        return instance;
    }

    /**
     * One clock per lowercased scoreboard name. Entries are created on a player's first apply and
     * this class never removes them.
     */
    private final Map<String, PlayerClock> clocks = new ConcurrentHashMap<>();
    /**
     * A three-component scratch buffer per thread that SkinAnimationData.sample fills with x, y
     * and z. applyClip reuses it for every track, so each sample overwrites the previous one.
     */
    private final ThreadLocal<float[]> samples = ThreadLocal.withInitial(() -> new float[3]);

    /**
     * Apply this frame's ambient, locomotion and blink clips to {@code model}'s bones.
     *
     * @param boneBases the bone bases recorded when the model was built, used to scale by the rig's
     *                  authored scale so a scale animation eases to the right proportion, not to 1
     */
    public void apply(GeoModel model, Map<String, float[]> boneBases, SkinAnimationData animations, AbstractClientPlayer player) {
        if (model == null || animations == null || player == null) return;

        // Lowercasing with Locale.ROOT makes names that differ only in case share one clock, and
        // the result does not depend on the system locale.
        PlayerClock clock = clocks.computeIfAbsent(player.getScoreboardName().toLowerCase(Locale.ROOT), (key) -> new PlayerClock());
        // advance adds delta to clock.time. The state and blink timers below add the same returned
        // delta themselves, so all three timers move together.
        float delta = clock.advance();

        List<SkinAnimationData.Clip> ambient = animations.getAmbient();
        for (SkinAnimationData.Clip clip : ambient) {
            // Looping clips wrap and one-shot clips hold their last pose. For a 2 s clip at
            // clock.time 5.5, a looping clip samples at 1.5 and a one-shot clip samples at 2.
            float time = clip.isLooping() ? clock.time % clip.getLength() : Math.min(clock.time, clip.getLength());
            applyClip(model, boneBases, clip, time);
        }

        SkinAnimationData.State state = stateOf(player);
        // Standing still gives a null state and counts as a state of its own, so stopping and then
        // walking again restarts the walk clip from zero.
        if (state != clock.state) {
            // Restart the one-shot when the state changes so an intro plays from frame zero.
            clock.state = state;
            clock.stateTime = 0.0f;
        } else {
            clock.stateTime += delta;
        }

        // The rig may author no clip for a state. In that case, and for the idle null state, no
        // locomotion clip is layered this frame.
        SkinAnimationData.Clip stateClip = state != null ? animations.forState(state) : null;
        if (stateClip != null) {
            float time = stateClip.isLooping() ? clock.stateTime % stateClip.getLength() : Math.min(clock.stateTime, stateClip.getLength());
            applyClip(model, boneBases, stateClip, time);
        }

        SkinAnimationData.Clip blinkClip = animations.getBlink();
        if (blinkClip != null) {
            clock.blink += delta;
            // With BLINK_INTERVAL 4.5 and a 0.3 s blink, the blink clip plays at times 0 to 0.3
            // while clock.blink is in [4.5, 4.8). Once clock.blink reaches 4.8 it resets to 0
            // before the check below, so that frame shows no blink.
            if (clock.blink >= BLINK_INTERVAL + blinkClip.getLength()) clock.blink = 0.0f;
            if (clock.blink >= BLINK_INTERVAL) {
                applyClip(model, boneBases, blinkClip, clock.blink - BLINK_INTERVAL);
            }
        }
    }

    /**
     * The locomotion state to play this frame, or {@code null} when the player stands still on the
     * ground. Priority: glide, swim, crouch, airborne, then ground movement.
     */
    private SkinAnimationData.State stateOf(AbstractClientPlayer player) {
        // The checks run in priority order, so gliding in water reports GLIDE and crouching in
        // mid-air reports CROUCH.
        if (player.isFallFlying()) return SkinAnimationData.State.GLIDE;
        if (player.isSwimming() || player.isInWater()) return SkinAnimationData.State.SWIM;
        if (player.isCrouching()) return SkinAnimationData.State.CROUCH;

        Vec3 velocity = player.getDeltaMovement();
        if (!player.onGround()) {
            return velocity.y < FALL_THRESHOLD ? SkinAnimationData.State.FALL : SkinAnimationData.State.JUMP;
        }

        // The squared speed avoids a square root. A threshold of 0.0025 corresponds to a
        // horizontal speed of 0.05 blocks per tick.
        double horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
        if (horizontalSpeed < MOVE_THRESHOLD) return null;
        if (player.isSprinting()) return SkinAnimationData.State.SPRINT;
        // Sprinting is checked first, so a sprint reports SPRINT even when forward is negative.
        // For example, walking backward at 0.1 per tick gives forward = -0.1, which is below
        // -0.02, so WALK_BACK plays.
        return forward(player, velocity) < BACKWARD_THRESHOLD ? SkinAnimationData.State.WALK_BACK : SkinAnimationData.State.WALK;
    }

    /**
     * The player's velocity component along its facing: positive moving forward, negative moving
     * backward, near zero when strafing.
     *
     * <p>Formula: {@code velocity · forward}, where {@code forward = (-sin(yaw), cos(yaw))}, using
     * {@link AbstractClientPlayer#getVisualRotationYInDegrees()} as the yaw.
     */
    private static double forward(AbstractClientPlayer player, Vec3 velocity) {
        // At yaw 0 the forward vector is (0, 1), so positive z velocity counts as forward. At yaw
        // 90 it is (-1, 0), so negative x counts as forward.
        float yawRadians = player.getVisualRotationYInDegrees() * DEGREES_TO_RADIANS;
        return -velocity.x * Mth.sin(yawRadians) + velocity.z * Mth.cos(yawRadians);
    }

    /** Layer a single clip's rotation, position and scale deltas onto the bones. */
    private void applyClip(GeoModel model, Map<String, float[]> boneBases, SkinAnimationData.Clip clip, float time) {
        float[] sample = samples.get();

        for (Map.Entry<String, SkinAnimationData.Track> entry : clip.getBones().entrySet()) {
            GeoBone bone = model.findPart(entry.getKey()).orElse(null);
            if (bone == null) continue;

            SkinAnimationData.Track track = entry.getValue();
            float[] base = boneBases != null ? boneBases.get(entry.getKey()) : null;

            if (track.getRotation() != null) {
                SkinAnimationData.sample(track.getRotation(), time, sample);
                // Angles in the file are degrees; the bone's rotation is radians.
                bone.setRotX(bone.getRotX() - sample[0] * DEGREES_TO_RADIANS);
                bone.setRotY(bone.getRotY() - sample[1] * DEGREES_TO_RADIANS);
                bone.setRotZ(bone.getRotZ() + sample[2] * DEGREES_TO_RADIANS);
            }

            if (track.getPosition() != null) {
                SkinAnimationData.sample(track.getPosition(), time, sample);
                // Position deltas add to the bone's current offset, so several clips that move the
                // same bone accumulate.
                bone.setOffsetX(bone.getOffsetX() + sample[0]);
                bone.setOffsetY(bone.getOffsetY() + sample[1]);
                bone.setOffsetZ(bone.getOffsetZ() + sample[2]);
            }

            if (track.getScale() != null) {
                SkinAnimationData.sample(track.getScale(), time, sample);
                // A scale track is a multiplier on the bone's authored scale, not on 1.
                float baseX = base != null ? base[6] : 1.0f;
                float baseY = base != null ? base[7] : 1.0f;
                float baseZ = base != null ? base[8] : 1.0f;
                // Scale replaces the bone's scale instead of adding to it, so among clips that
                // scale the same bone the last one applied wins. For example, base 1.2 and sample
                // 0.5 give 0.6.
                bone.setScaleX(baseX * sample[0]);
                bone.setScaleY(baseY * sample[1]);
                bone.setScaleZ(baseZ * sample[2]);
            }
        }
    }

    /**
     * Timers for one player: time drives ambient clips, stateTime drives the current state's clip,
     * and blink drives the blink cycle. All are in seconds.
     */
    private static final class PlayerClock {
        private float time;
        private float blink;
        private float stateTime;
        private SkinAnimationData.State state;
        private long lastNanos;

        private float advance() {
            long now = System.nanoTime();
            // A zero lastNanos marks the first call. Returning 0 starts every timer at zero
            // instead of jumping by an arbitrary nanoTime value.
            if (lastNanos == 0L) {
                lastNanos = now;
                return 0.0f;
            }

            // A 16.7 ms frame gives 0.0167. A 2 s stall is clamped to 0.25. A negative difference
            // is clamped to 0.
            float delta = Mth.clamp((now - lastNanos) / NANOS_PER_SECOND, 0.0f, MAX_DELTA);
            lastNanos = now;
            time += delta;
            return delta;
        }
    }
}
