// Stand-in for the host's net.minecraft.client.color.block.BlockTintSource: only what the mod calls (see README).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Colour for tinted quads of a block, with or without the world around it. */
public interface BlockTintSource {
    int color(BlockState state);

    int colorInWorld(BlockState state, Level level, BlockPos pos);
}
