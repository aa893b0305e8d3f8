// Stand-in for the host's net.minecraft.client.renderer.block.MovingBlockRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** What a block drawn away from its grid position needs: its state, position, seed position, biome and lighting. */
public class MovingBlockRenderState {
    public BlockState blockState;
    public BlockPos blockPos;
    public BlockPos randomSeedPos;
    public Holder<Biome> biome;
    public CardinalLighting cardinalLighting;
    public LevelLightEngine lightEngine;
}
