// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: only what the mod calls (see README).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Extra data held by a block, such as a chest's contents. */
public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
