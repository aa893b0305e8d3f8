/*
 * Steps a cape cloth simulation for every player on the client each tick. tickAll visits each
 * player in the level who has a resolved cape, keeps one Entry per UUID in entries, and runs
 * update on it; afterwards it drops entries for players not seen this pass. update turns the
 * player's motion since the last tick into a movement vector in the cape's frame, picks gravity
 * for water and swimming, and runs one simulate step. simulationFor reads that state and returns
 * null for players not ticked with a cape.
 */
package evo.systems.cosmetic.cape;

import evo.systems.cosmetic.CapeResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

public class CapeSimulationManager {
    private static final float GRAVITY = 25.0f;
    private static final float HEIGHT_MULTIPLIER = 6.0f;
    private static final float STRAVE_MULTIPLIER = 2.0f;
    private static final int INITIAL_SIMULATION_STEPS = 8;

    private static final float DEFAULT_GRAVITY_Y = -1.0f;
    private static final float ZERO_FLOAT = 0.0f;
    private static final double FALL_HACK_MULTIPLIER = 10.0;
    private static final double SNEAKING_OFFSET_X = 3.0;
    private static final double SNEAKING_OFFSET_Y = 1.0;
    private static final float UNDERWATER_GRAVITY_DIVISOR = 10.0f;
    private static final float UNDERWATER_HEIGHT_MULTIPLIER = 2.0f;
    private static final float SWIM_PITCH_OFFSET = 90.0f;
    private static final float INTERPOLATION_DELTA = 1.0f;
    private static final double CLAMP_MIN = 0.0;
    private static final double CLAMP_MAX = 1.0;

    private static CapeSimulationManager instance;

    public static CapeSimulationManager getInstance() {
        if (instance == null) instance = new CapeSimulationManager();
        return instance;
    }

    /**
     * Per-player state. The two vectors are overwritten every tick rather than reallocated. prevX,
     * prevY and prevZ hold the position from the previous update.
     */
    private static final class Entry {
        final CapeSimulation simulation = new CapeSimulation();
        final CapeSimulation.Vec3 gravityDirection = new CapeSimulation.Vec3(0.0f, DEFAULT_GRAVITY_Y, 0.0f);
        final CapeSimulation.Vec3 movementChange = new CapeSimulation.Vec3(0.0f, 0.0f, 0.0f);

        double prevX;
        double prevY;
        double prevZ;
        boolean hasPrev;
    }

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Rebuilt on every tickAll call and used only to prune entries afterwards.
     */
    private final Set<UUID> activePlayers = new HashSet<>();

    public CapeSimulation simulationFor(AbstractClientPlayer player) {
        Entry entry = entries.get(player.getUUID());
        return entry == null ? null : entry.simulation;
    }

    public void clear() {
        entries.clear();
        activePlayers.clear();
    }

    public void tickAll(ClientLevel level) {
        activePlayers.clear();
        for (AbstractClientPlayer player : level.players()) {
            if (CapeResolver.resolve(player) == null) continue;
            activePlayers.add(player.getUUID());
            update(player);
        }
        // Drops players who left the level or lost their cape, so a cape that comes back starts
        // again from the settling branch.
        entries.keySet().removeIf(id -> !activePlayers.contains(id));
    }

    private void update(AbstractClientPlayer player) {
        Entry entry = entries.computeIfAbsent(player.getUUID(), k -> new Entry());
        CapeSimulation sim = entry.simulation;

        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();

        // First tick for this cape: remember the position and let it settle under plain gravity
        if (sim.init() || !entry.hasPrev) {
            entry.prevX = x;
            entry.prevY = y;
            entry.prevZ = z;
            entry.hasPrev = true;
            entry.gravityDirection.set(0.0f, DEFAULT_GRAVITY_Y, 0.0f);
            for (int i = 0; i < INITIAL_SIMULATION_STEPS; i++) {
                sim.setGravity(GRAVITY);
                sim.setGravityDirection(entry.gravityDirection);
                sim.simulate();
            }
            // Returns before any movement is applied, so a first tick never computes deltas from a
            // missing previous position.
            return;
        }

        double prevX = entry.prevX;
        double prevY = entry.prevY;
        double prevZ = entry.prevZ;
        ClientAvatarState avatar = player.avatarState();

        double capeX = avatar.getInterpolatedCloakX(INTERPOLATION_DELTA);
        double capeZ = avatar.getInterpolatedCloakZ(INTERPOLATION_DELTA);
        float bodyYaw = player.getVisualRotationYInDegrees();
        double dirSin = Math.sin(Math.toRadians(bodyYaw));
        // Projects the cape anchor's offset from the player onto the body's facing. At yaw 0,
        // dirSin is 0 and dirCos is -1, so only the Z offset counts, negated.
        double dirCos = -Math.cos(Math.toRadians(bodyYaw));

        boolean inWater = player.isUnderWater();
        float heightMultiplier = inWater ? (HEIGHT_MULTIPLIER * UNDERWATER_HEIGHT_MULTIPLIER) : HEIGHT_MULTIPLIER;

        // Only falling counts. A drop of 0.05 gives 0.5, a drop of 0.1 or more saturates at 1, and
        // rising goes below 0 and is clamped to 0.
        double fallVel = clamp(((prevY - y) * FALL_HACK_MULTIPLIER), CLAMP_MIN, CLAMP_MAX);

        sim.setGravity(inWater ? GRAVITY / UNDERWATER_GRAVITY_DIVISOR : GRAVITY);
        entry.gravityDirection.set(0.0f, DEFAULT_GRAVITY_Y, 0.0f);

        double yaw = Math.toRadians(-player.getYRot());
        // Sideways motion in the player's frame. At yRot 0 this is just the X delta, so a strafe
        // of 0.1 gives flatVelZ = -0.2.
        double xDot = Math.cos(yaw) * (x - prevX) - Math.sin(yaw) * (z - prevZ);

        boolean sneaking = player.isCrouching();
        // sim.isSneaking() still holds the previous tick's value until setSneaking below. The
        // offsets therefore apply only on the first tick of crouching.
        double flatVelX = (capeX - x) * dirSin
                + (capeZ - z) * dirCos
                + fallVel
                + (sneaking && !sim.isSneaking() ? SNEAKING_OFFSET_X : 0.0f);
        // A rise of 0.4 gives 2.4 on land and 4.8 under water, where the multiplier doubles.
        double flatVelY = (y - prevY) * heightMultiplier
                + (sneaking && !sim.isSneaking() ? SNEAKING_OFFSET_Y : 0.0f);
        double flatVelZ = -xDot * STRAVE_MULTIPLIER;

        sim.setSneaking(sneaking);
        entry.movementChange.set((float) flatVelX, (float) flatVelY, (float) flatVelZ);

        // Gravity and movement are rotated by the same pitch-based angle so they stay aligned with
        // the swimming body. A pitch of 0 gives 90 degrees.
        if (player.isVisuallySwimming()) {
            float swimAngle = player.getXRot() + SWIM_PITCH_OFFSET;
            entry.gravityDirection.rotateDegrees(swimAngle);
            entry.movementChange.rotateDegrees(swimAngle);
        }

        sim.setGravityDirection(entry.gravityDirection);
        sim.applyMovement(entry.movementChange);
        sim.simulate();

        // Stored only after simulating, so the next tick's deltas span exactly one tick.
        entry.prevX = x;
        entry.prevY = y;
        entry.prevZ = z;
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
