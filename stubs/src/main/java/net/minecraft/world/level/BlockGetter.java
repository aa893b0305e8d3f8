// Stand-in for the host's net.minecraft.world.level.BlockGetter: only what the mod calls (see README).
package net.minecraft.world.level;

public interface BlockGetter {
    net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos);
}
