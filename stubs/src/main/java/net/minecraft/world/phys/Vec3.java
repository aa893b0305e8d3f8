// Stand-in for the host's net.minecraft.world.phys.Vec3: only what the mod calls (see README).
package net.minecraft.world.phys;

public class Vec3 {
}
