/*
 * Base for drills that place targets on a vertical plane set a fixed distance ahead along
 * anchorYaw. anchorToPlayer sets the anchor, and updateAnchor keeps it put until the player's yaw
 * leaves the fan. forward and right give the plane's horizontal axes. toWorld maps plane
 * coordinates to world points, aimOnPlane maps the look ray back onto the plane, and lowestOffset
 * and isClear limit where targets may go. Every method reads the client player, so it must exist.
 */
package evo.systems.base.training;

import java.util.Random;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drill whose targets sit on a plane anchored to a yaw in the world.
 *
 * <p>The anchor holds the player's facing until the player turns past an edge of the
 * fan of targets; then it follows just enough to keep that edge at the crosshair.
 */
public abstract class AnchoredDrill extends TrainingDrill {

    /** How far above the player's feet the bottom of a target must stay. */
    protected static final double GROUND_CLEARANCE = 0.25;

    /** Below this, the look ray is nearly parallel to the plane and its hit point runs off to infinity. */
    private static final double MIN_FACING_DOT = 0.15;

    /** Multiplier on the fan's half-angle before the anchor starts to follow. */
    private static final float ANCHOR_SLACK = 1.0F;

    protected final Random random = new Random();

    /** Yaw the fan of targets sits around. */
    protected float anchorYaw;

    protected void anchorToPlayer() {
        this.anchorYaw = mc.player.getYRot();
    }

    /** Holds the anchor, walking it only when the player turns off the edge of the fan. */
    protected void updateAnchor() {
        // Example: a field size of 4 at distance 10 gives near 2 and halfFov atan(0.2), about
        // 11.31 degrees. Turning 15 degrees right moves the anchor to yaw minus 11.31, so the
        // fan's edge stays at the crosshair.
        double near = TrainingManager.INSTANCE.getFieldSize() / 2.0;
        float halfFov = (float) (Math.toDegrees(Math.atan(near / TrainingManager.INSTANCE.getDistance()))) * ANCHOR_SLACK;

        // Wrapping to [-180, 180) makes yaws of 350 and 10 read as 20 degrees apart, not 340.
        float offset = Mth.wrapDegrees(mc.player.getYRot() - this.anchorYaw);
        if (offset > halfFov) this.anchorYaw = Mth.wrapDegrees(mc.player.getYRot() - halfFov);
        else if (offset < -halfFov) this.anchorYaw = Mth.wrapDegrees(mc.player.getYRot() + halfFov);
    }

    protected Vec3 forward() {
        // Zero pitch keeps the axis horizontal, so the plane stands upright whatever the player's
        // pitch.
        return Vec3.directionFromRotation(0.0F, this.anchorYaw);
    }

    protected Vec3 right() {
        return Vec3.directionFromRotation(0.0F, this.anchorYaw + 90.0F);
    }

    /** Places a point on the anchor's plane, measured from the player's eye. */
    protected Vec3 toWorld(double lateral, double vertical, double distance) {
        // vertical is added straight to y because the plane is vertical; all offsets are measured
        // from the eye, not the feet.
        return mc.player.getEyePosition()
                .add(forward().scale(distance))
                .add(right().scale(lateral))
                .add(0, vertical, 0);
    }

    /**
     * Where the player is looking, as {lateral, vertical} on the anchor's plane.
     * Null when the player faces too far away from the plane.
     */
    protected double[] aimOnPlane(double distance) {
        Vec3 look = mc.player.getViewVector(1.0F);
        double facing = look.dot(forward());
        if (facing < MIN_FACING_DOT) return null;

        // Scaling by distance/facing sets the point's forward component to exactly distance, the
        // ray's hit on the plane. For example, facing 0.5 at distance 10 scales the look vector by
        // 20. The result is relative to the eye.
        Vec3 point = look.scale(distance / facing);
        return new double[] { point.dot(right()), point.y };
    }

    /** The smallest offset at which a target of {@code height} still clears the floor. */
    protected double lowestOffset(double height) {
        // Example: feet at 64, eye at 65.62 and height 1 give 64 + 0.25 + 0.5 - 65.62 = -0.87, a
        // vertical offset from the eye.
        return (mc.player.getY() + GROUND_CLEARANCE + height / 2.0) - mc.player.getEyePosition().y;
    }

    /** Whether a box of this size fits at this point without colliding with the world. */
    protected boolean isClear(Vec3 target, double width, double height) {
        // The box is width wide on both x and z, and height tall on y.
        AABB box = new AABB(target.x - width / 2, target.y - height / 2, target.z - width / 2,
                target.x + width / 2, target.y + height / 2, target.z + width / 2);
        return mc.level.noCollision(box);
    }

    protected float jitter() {
        // Uniform in [-1, 1).
        return (this.random.nextFloat() * 2.0F - 1.0F);
    }
}
