// Stand-in for the host's net.minecraft.client.renderer.SubmitNodeCollector: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** The frame's submit collector; order(index) gives the collector of one draw order. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int index);

    /** Writes custom vertices when the collected submits are drawn. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
