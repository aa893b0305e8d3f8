/*
 * Procedurally bends a model's tail chain and its two ear bones from the player's motion, using
 * per-player BounceSpring state. apply takes the player's PlayerState, measures the frame step,
 * and splits velocity into forward, vertical and sideways parts. It also measures how far the body
 * turned since the last frame. applyTail and applyEars turn these into target angles in degrees,
 * step one spring per axis toward each target, and pass the results to applyOffset. applyOffset
 * writes them as radians on top of the bone's recorded base rotation.
 */
package evo.systems.cosmetic.animation;

import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;
import evo.util.math.BounceSpring;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the spring-bouncing tail segments and the ears of a model from the player's locomotion —
 * velocity, look direction and body yaw.
 *
 * <p>Every spring is advanced by wall-clock frame time; the tail's idle sway follows the game time.
 * Ears and tail are rotations on their bones, written relative to each bone's recorded base.
 */
public final class TailEarAnimator {

    /**
     * Created on the first getInstance call and shared by every caller, so every player's spring
     * state lives in this one map.
     */
    private static TailEarAnimator instance;
    public static TailEarAnimator getInstance() {
        if (instance == null) instance = new TailEarAnimator();
        return instance;
    }

    /* --- tail tuning (slow, floaty) --- */
    private static final float TAIL_IDLE_X = 1.0f;
    private static final float TAIL_IDLE_Y = 8.0f;
    private static final float TAIL_IDLE_X_SPEED = 1.2f;
    private static final float TAIL_IDLE_Y_SPEED = 1.0f;
    private static final float TAIL_BEND = 2.0f;
    private static final float TAIL_VELOCITY_PUSH = 0.0f;
    private static final float TAIL_OFFSET_BETWEEN = 1.0f;
    private static final float TAIL_STIFF = 0.005f;
    private static final float TAIL_BOUNCE = 0.9f;
    private static final float TAIL_FLYING_OFFSET = 90.0f;

    /* --- ear tuning (snappy) --- */
    private static final float EAR_RANGE = 1.0f;
    private static final float EAR_BEND = 4.0f;
    private static final float EAR_STIFF = 0.1f;
    private static final float EAR_BOUNCE = 0.8f;

    /** Tail chain, base to tip. */
    private static final String[] TAIL_BONES = {"Tail", "tailseg1"};

    /** Neutral base for a bone with no recorded base (keeps the offset relative); reused read-only. */
    private static final float[] DEFAULT_BASE = {0, 0, 0, 0, 0, 0, 1, 1, 1};

    /**
     * Spring state per lowercased scoreboard name. Entries are created on first use and are not
     * removed here.
     */
    private final Map<String, PlayerState> states = new ConcurrentHashMap<>();

    /**
     * Spring the tail and ears of {@code model} for this frame, layered onto its recorded bases.
     *
     * @param boneBases the bone bases recorded when the model was built; per-player motion lives in
     *                  {@link PlayerState}
     */
    public void apply(GeoModel model, Map<String, float[]> boneBases, AbstractClientPlayer player) {
        if (player == null) return;
        PlayerState state = states.computeIfAbsent(player.getScoreboardName().toLowerCase(Locale.ROOT), k -> new PlayerState());
        // dt is measured in 50 ms steps rather than seconds. This is the unit passed to every berp
        // call below.
        float dt = state.advance();

        Vec3 vel = player.getDeltaMovement();
        double forwardVel = forwardVel(player, vel);
        double verticalVel = vel.y;
        // The forward part follows the horizontal look vector, while the sideways part follows
        // getYRot, as computed in the helpers below.
        double horVelFacingRight = sideVel(player, vel);

        // Body-yaw delta drives the tail's left/right sweep. wrapDegrees avoids the ~360 spike when the
        // turn crosses the ±180 seam.
        float bodyYaw = player.getVisualRotationYInDegrees();
        // For example, turning from 170 to -170 gives a raw difference of -340, which wraps to 20.
        // Because prevBodyYaw starts at 0, a player's first frame can report up to ±20.
        float yawDelta = Mth.clamp(Mth.wrapDegrees(bodyYaw - state.prevBodyYaw), -20.0f, 20.0f);
        state.prevBodyYaw = bodyYaw;

        ClientLevel level = Minecraft.getInstance().level;
        // The game time is counted in ticks. The player's tickCount is used when no level is
        // loaded.
        long time = level == null ? player.tickCount : level.getGameTime();
        // Visual swimming is treated like elytra flight, so both hold the base tail segment at the
        // flying angle.
        boolean glide = player.isFallFlying() || player.isVisuallySwimming();

        applyTail(model, boneBases, state, dt, time, forwardVel, verticalVel, horVelFacingRight, yawDelta, glide);
        applyEars(model, boneBases, state, dt, player, forwardVel, verticalVel, horVelFacingRight);
    }

    private void applyTail(GeoModel model, Map<String, float[]> bases, PlayerState state, float dt, long time,
                           double forwardVel, double verticalVel, double sideVel, float bodyYawDelta, boolean glide) {
        // Faster movement shrinks every motion term. Standing still gives 2 / 1 = 2, while moving
        // forward at 0.1 per tick gives 2 / (3 + 1) = 0.5.
        float stiffScale = (float) (TAIL_BEND / (Math.abs(verticalVel * 30) + Math.abs(forwardVel * 30) + 1));

        // i runs from 1 so that it serves both as the phase multiplier and, after subtracting one,
        // as the array index.
        for (int i = 1; i <= TAIL_BONES.length; i++) {
            // The sine argument is in radians and each segment lags the previous one by
            // TAIL_OFFSET_BETWEEN. The idle sway therefore ripples from base to tip, reaching at
            // most 1 degree on X and 8 degrees on Y.
            float targetX = (float) (Math.sin(time * TAIL_IDLE_X_SPEED / 10.0 - i * TAIL_OFFSET_BETWEEN) * TAIL_IDLE_X);
            float targetY = (float) (Math.sin(time * TAIL_IDLE_Y_SPEED / 10.0 - i * TAIL_OFFSET_BETWEEN) * TAIL_IDLE_Y);

            // Turning and strafing push the tail sideways. For example, a 10 degree turn at
            // stiffScale 2 adds 20 degrees to the target.
            targetX += bodyYawDelta * stiffScale + (float) (sideVel * stiffScale * 40.0);
            targetY += (float) (verticalVel * 15.0 * stiffScale - forwardVel * stiffScale * 15.0 * TAIL_VELOCITY_PUSH);

            // Only the base segment is pinned while gliding. Later segments keep their computed
            // targets and still sway.
            if (i == 1 && glide) targetY = TAIL_FLYING_OFFSET;

            // Spring 0 follows the X target and spring 1 follows the Y target. Each keeps its own
            // velocity across frames, which produces the overshoot.
            BounceSpring[] springs = state.tail(i - 1);
            float rotY = springs[1].berp(targetY, dt);
            float rotZ = springs[0].berp(targetX, dt);
            // The Y result goes in as applyOffset's first angle, which is written negated to
            // rotation X. The X result goes in second and is written negated to rotation Y.
            applyOffset(model, bases, TAIL_BONES[i - 1], rotY, rotZ, 0.0f);
        }
    }

    private void applyEars(GeoModel model, Map<String, float[]> bases, PlayerState state, float dt,
                           AbstractClientPlayer player, double forwardVel, double verticalVel, double sideVel) {
        // Clamping limits how far fast motion can push the ears. Only vertical speed is amplified,
        // by 5.
        float forwardSgn = (float) Mth.clamp(forwardVel, -0.75, 0.75);
        float verticalSgn = (float) (Mth.clamp(verticalVel, -1.5, 1.5) * 5.0);
        float sidewaySgn = (float) Mth.clamp(sideVel, -0.5, 0.5);

        float pitch = Mth.wrapDegrees(player.getXRot());
        float headYaw = Mth.wrapDegrees(player.getYHeadRot() - player.getVisualRotationYInDegrees());
        boolean crouching = player.isShiftKeyDown();
        // Pressing or releasing crouch kicks the Y spring's velocity by ±20 once, on the frame the
        // key state changes, so the ears flick.
        if (crouching && !state.oldCrouch) state.earY.vel += 20.0f;
        else if (!crouching && state.oldCrouch) state.earY.vel -= 20.0f;
        state.oldCrouch = crouching;

        float earBendSgn = EAR_BEND;
        // When the player looks up more than 22.5 degrees (negative pitch), the motion bend
        // reverses direction.
        if (pitch < -22.5f) earBendSgn = -earBendSgn;

        // For example, at pitch 0, moving forward at 0.2 and no vertical speed, the goal is 2 × 4
        // × (0 + 3) = 24 degrees.
        float goalEarY = pitch * EAR_RANGE + 2.0f * earBendSgn * (verticalSgn + forwardSgn * 15.0f);
        float goalEarX = headYaw * EAR_RANGE - sidewaySgn * 100.0f * EAR_BEND;
        // Both ears chase the same sideways goal through separate springs, earX for the left ear
        // and earZ for the right.
        float goalEarZ = goalEarX;

        float earY = state.earY.berp(goalEarY, dt);
        float earX = state.earX.berp(goalEarX, dt);
        float earZ = state.earZ.berp(goalEarZ, dt);

        // The /4 keeps the sideways bend subtle.
        applyOffset(model, bases, "LeftEar", earY, earX / 4.0f, earX / 4.0f);
        // The same value is written to both rotation Y (negated) and rotation Z, so the ear yaws
        // and rolls together.
        applyOffset(model, bases, "RightEar", earY, earZ / 4.0f, earZ / 4.0f);
    }

    /** Write a bend onto {@code bone} relative to its recorded base, so the rest pose is preserved. */
    private void applyOffset(GeoModel model, Map<String, float[]> bases, String bone, float rotY, float rotZ, float rotYZ) {
        GeoBone part = model.findPart(bone).orElse(null);
        if (part == null) return;
        // A missing base falls back to zeros, so the bend is applied from a zero rotation.
        float[] b = bases.getOrDefault(bone, DEFAULT_BASE);
        // Angles arrive in degrees. The first two are negated and the third is not before
        // conversion to radians.
        part.setRotX(b[0] + (float) Math.toRadians(-rotY));
        part.setRotY(b[1] + (float) Math.toRadians(-rotZ));
        part.setRotZ(b[2] + (float) Math.toRadians(rotYZ));
    }

    /** Signed forward component of the velocity — positive moving forward, negative moving back. */
    private double forwardVel(AbstractClientPlayer player, Vec3 vel) {
        Vec3 look = player.getLookAngle();
        double len = Math.sqrt(look.x * look.x + look.z * look.z);
        // When the player looks straight up or down, the horizontal look length is near zero, and
        // returning 0 avoids dividing by it.
        if (len < 1.0e-6) return 0.0;
        return (vel.x * look.x + vel.z * look.z) / len;
    }

    /** Signed sideways component of the velocity relative to the player's yaw. */
    private double sideVel(AbstractClientPlayer player, Vec3 vel) {
        // This takes velocity along the rotated x axis. At yaw 0 it equals vel.x.
        double yawRad = Math.toRadians(player.getYRot());
        return vel.x * Math.cos(yawRad) - vel.z * Math.sin(yawRad);
    }

    /** Per-player spring state + the delta clock that steps them. */
    private static final class PlayerState {
        /**
         * Two springs per tail segment, in the order of TAIL_BONES. They are filled by the
         * constructor.
         */
        final BounceSpring[][] tailSprings = new BounceSpring[TAIL_BONES.length][];
        final BounceSpring earY = new BounceSpring(EAR_STIFF, EAR_BOUNCE);
        final BounceSpring earX = new BounceSpring(EAR_STIFF, EAR_BOUNCE);
        final BounceSpring earZ = new BounceSpring(EAR_STIFF, EAR_BOUNCE);
        float prevBodyYaw;
        boolean oldCrouch;
        long lastNanos;

        PlayerState() {
            for (int i = 0; i < TAIL_BONES.length; i++) {
                tailSprings[i] = new BounceSpring[] { new BounceSpring(TAIL_STIFF, TAIL_BOUNCE), new BounceSpring(TAIL_STIFF, TAIL_BOUNCE) };
            }
        }

        BounceSpring[] tail(int segment) { return tailSprings[segment]; }

        /** Time since the last call in 50 ms units, clamped to [0.05, 2]; 1 on the first call. */
        float advance() {
            long now = System.nanoTime();
            // The first call returns a single 50 ms step, since there is no earlier time to
            // measure from.
            if (lastNanos == 0L) { lastNanos = now; return 1.0f; }
            // 5.0e7 ns equals 50 ms, so a 16.7 ms frame gives about 0.33 and a one-second stall is
            // clamped to 2.
            float f = (now - lastNanos) / 5.0e7f;
            lastNanos = now;
            return Mth.clamp(f, 0.05f, 2.0f);
        }
    }
}
