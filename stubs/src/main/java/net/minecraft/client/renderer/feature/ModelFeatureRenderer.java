// Stand-in for the host's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

/** Writes the frame's model submits into the staged vertex buffer, each into the draw of its render type. */
public class ModelFeatureRenderer {
    public void render(List<Submit<?>> submits, StagedVertexBuffer stagedVertexBuffer) {
        for (Submit<?> submit : submits) renderModel(submit, stagedVertexBuffer.getBuffer(submit.renderType()));
    }

    /** Poses one submitted model for its state and writes its vertices, at its pose, with its light, overlay and colour. */
    private void renderModel(Submit<?> submit, com.mojang.blaze3d.vertex.VertexConsumer buffer) {
        setupAnim(submit);
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(submit.pose().pose());
        poseStack.last().normal().set(submit.pose().normal());
        submit.model().renderToBuffer(poseStack, buffer, submit.lightCoords(),
                submit.overlayCoords(), submit.tintedColor());
    }

    private static <S> void setupAnim(Submit<S> submit) {
        submit.model().setupAnim(submit.state());
    }

    /** The block-breaking overlay drawn over a model. */
    public record CrumblingOverlay() {
    }

    /** One submitted model: its state, pose, render type, the decal pose of a breaking overlay (null without one), light, overlay and colour. */
    public record Submit<S>(net.minecraft.client.model.Model<? super S> model, S state,
                            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                            net.minecraft.client.renderer.rendertype.RenderType renderType,
                            com.mojang.blaze3d.vertex.PoseStack.Pose sheetedDecalPose,
                            int lightCoords, int overlayCoords, int tintedColor) {
    }
}
