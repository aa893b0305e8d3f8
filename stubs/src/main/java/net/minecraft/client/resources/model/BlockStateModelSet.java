// Stand-in for the host's net.minecraft.client.resources.model.BlockStateModelSet: only what the mod calls (see README).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The model of each block state; empty until the stand-in host puts models in. */
public class BlockStateModelSet {
    public final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.get(state);
    }
}
