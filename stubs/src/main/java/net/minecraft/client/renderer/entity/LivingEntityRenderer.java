// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

/** Renders a living entity's model and layers; the mod only hooks into it. */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity,
        S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M> implements RenderLayerParent<S, M> {
    /** Packed block and sky light at full brightness; the stand-in has no light map. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** The layers drawn on top of the model, in the order they were added. */
    private final java.util.List<net.minecraft.client.renderer.entity.layers.RenderLayer<S, M>> layers = new java.util.ArrayList<>();

    protected final boolean addLayer(net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    /** The skin texture the state is drawn with. */
    public abstract net.minecraft.resources.Identifier getTextureLocation(S state);

    /** Copies what the frame draws of the entity into its state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.id = entity.getId();
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
    }

    /** Submits the entity's layers; the stand-in has no model of its own to submit. */
    public void submit(S state, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
        for (net.minecraft.client.renderer.entity.layers.RenderLayer<S, M> layer : layers) layer.submit(poseStack, collector, FULL_BRIGHT, state, 0f, 0f);
    }
}
