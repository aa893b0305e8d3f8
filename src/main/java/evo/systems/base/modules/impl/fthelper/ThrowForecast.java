/*
 * Predicts where a projectile will land by stepping its motion tick by tick and ray-casting each
 * step against block collision shapes. forecastThrow builds the launch from the player's eye, view
 * and current motion and memoizes the result by view angles and position. forecastFlight simulates
 * an entity already moving, without memoization. Both share simulate and its reusable block
 * position.
 */
package evo.systems.base.modules.impl.fthelper;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Lands thrown items and flight trajectories by the standard throw physics: 1.5 blocks
 * per tick along the view vector with a 0.99 drag and 0.03 gravity per tick. The throw
 * landing point is memoized until the view or position changes.
 */
final class ThrowForecast {

    // vanilla throwable: launch at 1.5, gravity 0.03, drag 0.99 in air and 0.8 in water
    private static final double LAUNCH_SPEED = 1.5;
    private static final double GRAVITY = 0.03;
    private static final double AIR_DRAG = 0.99;
    private static final double WATER_DRAG = 0.8;

    private static final double EYE_DROP = 0.1;

    private static final int MAX_STEPS = 160;
    private static final double MIN_Y_MARGIN = 2.0;
    private static final float ROTATION_EPSILON = 0.01f;

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    private Vec3 lastLanding;
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    private double lastX = Double.NaN;
    private double lastY = Double.NaN;
    private double lastZ = Double.NaN;

    /**
     * @return landing point of a launch along the current view from the current position
     * and velocity, or {@code null} if nothing is hit.
     */
    Vec3 forecastThrow(final Player player, final Level level, final float partialTick) {
        final float yaw = player.getViewYRot(partialTick);
        final float pitch = player.getViewXRot(partialTick);
        final Vec3 from = player.getPosition(partialTick);
        // Angles compare within a hundredth of a degree but the position exactly, so any movement
        // recomputes; a memoized null is returned too.
        if (Math.abs(yaw - lastYaw) < ROTATION_EPSILON
                && Math.abs(pitch - lastPitch) < ROTATION_EPSILON
                && from.x == lastX && from.y == lastY && from.z == lastZ) {
            return lastLanding;
        }

        lastYaw = yaw;
        lastPitch = pitch;
        lastX = from.x;
        lastY = from.y;
        lastZ = from.z;

        // Example: a level view (0, 0, 1) from a grounded player standing still gives velocity (0,
        // 0, 1.5).
        final Vec3 launch = player.getViewVector(partialTick).scale(LAUNCH_SPEED);
        final Vec3 carried = player.getDeltaMovement();
        // a grounded player's vertical motion is not carried into the throw
        final Vec3 velocity = launch.add(
                carried.x,
                player.onGround() ? 0 : carried.y,
                carried.z);
        // Starts from feet plus eye height minus EYE_DROP, not from the eye itself.
        final Vec3 eye = new Vec3(from.x, from.y + player.getEyeHeight() - EYE_DROP, from.z);
        lastLanding = simulate(level, player, eye, velocity);
        return lastLanding;
    }

    /**
     * @return landing point of a flight from the entity's position and velocity, or
     * {@code null} if nothing is hit.
     */
    Vec3 forecastFlight(final Entity flyer, final Level level) {
        return simulate(level, flyer, flyer.position(), flyer.getDeltaMovement());
    }

    void reset() {
        lastLanding = null;
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
        // Clearing lastX to NaN alone defeats the memo, since NaN never equals a position; lastY
        // and lastZ are overwritten on the next miss.
        lastX = Double.NaN;
    }

    /**
     * Steps the path tick by tick, applying gravity and the drag of the fluid at the
     * current position, and returns the first block hit.
     */
    private Vec3 simulate(final Level level, final Entity source, final Vec3 origin, final Vec3 direction) {
        double x = origin.x;
        double y = origin.y;
        double z = origin.z;
        double dx = direction.x;
        double dy = direction.y;
        double dz = direction.z;
        final double resetY = level.getMinY() - MIN_Y_MARGIN;

        for (int step = 0; step < MAX_STEPS; step++) {
            probe.set(x, y, z);
            // Drag is chosen by the fluid at the start of each step only; a segment entering water
            // keeps air drag until the next tick.
            final double drag = level.getFluidState(probe).is(FluidTags.WATER) ? WATER_DRAG : AIR_DRAG;
            // Gravity is applied before drag, so from (0, 0, 1.5) in air the first step becomes
            // (0, -0.0297, 1.485).
            dy -= GRAVITY;
            dx *= drag;
            dy *= drag;
            dz *= drag;

            final Vec3 from = new Vec3(x, y, z);
            final Vec3 to = new Vec3(x + dx, y + dy, z + dz);
            // The ray uses collision shapes and ignores fluids, so it stops on solid blocks and
            // passes through water; the hit location is the exact point on the segment.
            final HitResult hit = level.clip(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
            if (hit.getType() != HitResult.Type.MISS) {
                return hit.getLocation();
            }

            x = to.x;
            y = to.y;
            z = to.z;
            if (y < resetY) {
                return null; // fell out of the world without a hit
            }
        }

        // The step cap bounds the work per forecast, so flights longer than 160 ticks return null
        // like a miss.
        return null; // no hit within MAX_STEPS
    }

}
