// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext: what a level stage hands its callbacks.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelRenderContext {
    /** The level pose at this stage; may be null where the stage has none. */
    PoseStack poseStack();

    /** The frame's submit collector; may be null outside the submit stages. */
    SubmitNodeCollector submitNodeCollector();

    LevelRenderState levelState();
}
