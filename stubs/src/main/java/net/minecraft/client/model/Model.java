// Stand-in for the host's net.minecraft.client.model.Model: only what the mod calls (see README).
package net.minecraft.client.model;

public class Model<S> {
    /** The model's root part; subclasses with their own part tree override root. */
    public net.minecraft.client.model.geom.ModelPart root() {
        return new net.minecraft.client.model.geom.ModelPart(java.util.List.of(), java.util.Map.of());
    }

    /** Poses the model's parts for a state before it is drawn; the stand-in's models have no animation. */
    public void setupAnim(S state) {
    }

    /** The render type the model is drawn with for a texture; the stand-in's models all draw cutout. */
    public final net.minecraft.client.renderer.rendertype.RenderType renderType(net.minecraft.resources.Identifier texture) {
        return net.minecraft.client.renderer.rendertype.RenderTypes.entityCutoutNoCull(texture);
    }

    public final void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer,
                                     int light, int overlay, int color) {
        root().render(poseStack, buffer, light, overlay, color);
    }
}
