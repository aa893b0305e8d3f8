package evo.systems.photo;

import net.minecraft.world.phys.Vec3;

/**
 * The point of view a shot is taken from: where the lens sits and which way it looks.
 *
 * @param position the lens position
 * @param yaw the view yaw
 * @param pitch the view pitch
 */
public record Viewpoint(Vec3 position, float yaw, float pitch) {
}
