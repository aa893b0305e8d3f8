// Stand-in for the host's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** Draws one submitted model; the stand-in has no renderer, so it draws nothing. */
    private void renderModel(Submit<?> submit) {
    }
    /** The block-breaking overlay drawn over a model. */
    public record CrumblingOverlay() {
    }

    /** One submitted model: its state, pose, render type and the decal pose of a breaking overlay (null without one). */
    public record Submit<S>(net.minecraft.client.model.Model<? super S> model, S state,
                            com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                            net.minecraft.client.renderer.rendertype.RenderType renderType,
                            com.mojang.blaze3d.vertex.PoseStack.Pose sheetedDecalPose) {
    }
}
