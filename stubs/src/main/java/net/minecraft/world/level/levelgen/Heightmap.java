// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
