// Stand-in for the host's net.minecraft.world.level.block.RenderShape: only what the mod calls (see README).
package net.minecraft.world.level.block;

/** Whether a block is drawn as a model or not at all. */
public enum RenderShape {
    INVISIBLE, MODEL
}
