// Stand-in for the host's net.minecraft.world.level.ClipContext: only what the mod calls (see README).
package net.minecraft.world.level;

public class ClipContext {
}
