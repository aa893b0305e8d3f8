// Stand-in for the host's net.minecraft.world.level.material.MapColor: only what the mod calls (see README).
package net.minecraft.world.level.material;

public class MapColor {
}
