// Stand-in for the host's net.minecraft.world.level.BlockAndTintGetter: only what the host's renderers call (see README).
package net.minecraft.world.level;

/** A view of blocks that renderers read, with the light and tint of each position. */
public interface BlockAndTintGetter extends BlockGetter {
}
