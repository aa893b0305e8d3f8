// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Renders a living entity: its body model, then its layers, then its name tag. */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity,
        S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M extends net.minecraft.client.model.Model<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    /** The layers drawn on top of the model, in the order they were added. */
    private final java.util.List<net.minecraft.client.renderer.entity.layers.RenderLayer<S, M>> layers = new java.util.ArrayList<>();

    protected final boolean addLayer(net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    /** The skin texture the state is drawn with. */
    public abstract net.minecraft.resources.Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
    }

    /** The body's render type: its model's for its texture (the stand-in draws every body visible); null draws no body. */
    protected net.minecraft.client.renderer.rendertype.RenderType getRenderType(S state, boolean isBodyVisible, boolean forceTransparent,
                                                                                boolean appearGlowing) {
        return getModel().renderType(getTextureLocation(state));
    }

    /** The colour the body model is tinted with: white. */
    protected int getModelTint(S state) {
        return -1;
    }

    /** Submits the body model (if it has a render type) in its tint, then each layer, in the entity's scaled pose; then the name tag. */
    @Override
    public void submit(S state, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector,
                       net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        poseStack.pushPose();
        scale(state, poseStack);
        M model = getModel();
        net.minecraft.client.renderer.rendertype.RenderType renderType = getRenderType(state, true, false, false);
        if (renderType != null) collector.submitModel(model, state, poseStack, renderType, state.lightCoords,
                OverlayTexture.NO_OVERLAY, getModelTint(state), null, 0, null);
        for (net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, state.lightCoords, state, 0f, 0f);
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** Scales the entity's pose about its feet; the stand-in's entities keep their size. */
    protected void scale(S state, com.mojang.blaze3d.vertex.PoseStack poseStack) {
    }
}
