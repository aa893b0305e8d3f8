/*
 * A yaw and pitch pair in degrees. rotationDeltaTo gives the shortest turn to another rotation,
 * with the yaw part wrapped into -180..180, so that adding it to this rotation reaches the target.
 */
package evo.systems.base.rotation;

import net.minecraft.util.Mth;

public record Rotation(float yaw, float pitch) {
    public Rotation add(Rotation other) {
        return new Rotation(yaw + other.yaw, pitch + other.pitch);
    }

    public Rotation rotationDeltaTo(Rotation target) {
        return new Rotation(Mth.wrapDegrees(target.yaw - yaw), target.pitch - pitch);
    }
}
