/*
 * Contract for rendering one block state through a pose stack into a submit node collector at the
 * given light coordinates, also receiving the client level and player.
 */
package evo.access;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

public interface EmissionBlockRenderer {

    void renderSingleBlockWithEmission(
            BlockState state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int lightCoords,
            ClientLevel level,
            AbstractClientPlayer player);
}
