/*
 * Holds one sampled camera pose: a world position, a look target, and the yaw and pitch worked out
 * from those two. Styles fill in the position and target, and the player then computes the
 * rotation, so the rotation is stale until that last step.
 */
package evo.systems.showcase;

import lombok.Getter;

/** The camera position and look direction for one instant of the shot. */
@Getter
public final class CameraFrame {

    private double x, y, z, targetX, targetY, targetZ;
    private float yaw, pitch;

    /** Sets where the camera hangs in the world. */
    public void setPosition(final double x, final double y, final double z) {
        this.x = x; this.y = y; this.z = z;
    }

    /** Sets the point the camera faces. */
    public void setTarget(final double targetX, final double targetY, final double targetZ) {
        this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ;
    }

    /** Sets the view direction. */
    public void setRotation(final float yaw, final float pitch) {
        this.yaw = yaw; this.pitch = pitch;
    }
}
