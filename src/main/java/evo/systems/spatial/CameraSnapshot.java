package evo.systems.spatial;

import net.minecraft.world.phys.Vec3;

/** Captures a camera position and rotation. */
public record CameraSnapshot(Vec3 pos, float yaw, float pitch) {

}
