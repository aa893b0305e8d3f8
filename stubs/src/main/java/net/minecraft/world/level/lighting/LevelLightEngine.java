// Stand-in for the host's net.minecraft.world.level.lighting.LevelLightEngine: only what the mod calls (see README).
package net.minecraft.world.level.lighting;

/** A level's block and sky light; the stand-in host computes no light. */
public class LevelLightEngine {
}
