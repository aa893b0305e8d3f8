// Stand-in for the host's net.minecraft.world.phys.AABB: only what the mod calls (see README).
package net.minecraft.world.phys;

public class AABB {
}
