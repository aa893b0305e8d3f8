// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls (see README).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
