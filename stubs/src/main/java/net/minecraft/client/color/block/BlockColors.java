// Stand-in for the host's net.minecraft.client.color.block.BlockColors: only what the mod calls (see README).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint sources per block, for tint index 0 and up; the stand-in host registers none. */
public class BlockColors {
    public final Map<Block, BlockTintSource> sources = new HashMap<>();

    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return sources.get(state.getBlock());
    }
}
