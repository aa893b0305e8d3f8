// Stand-in for the host's net.minecraft.world.level.biome.Biome: only what the mod calls (see README).
package net.minecraft.world.level.biome;

public class Biome {
}
