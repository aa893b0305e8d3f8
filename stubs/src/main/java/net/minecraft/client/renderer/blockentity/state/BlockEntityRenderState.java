// Stand-in for the host's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState: what the host's block-entity pass fills (see README).
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What the frame draws of a block entity: where it is, its block and the light there. */
public class BlockEntityRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockState blockState;
    public int lightCoords;
}
