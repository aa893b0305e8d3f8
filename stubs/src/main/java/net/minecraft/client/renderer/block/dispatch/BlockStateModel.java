// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModel: only what the mod calls (see README).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}
