// Stand-in for the host's net.minecraft.world.level.Level: only what the mod calls (see README).
package net.minecraft.world.level;

public class Level {
}
