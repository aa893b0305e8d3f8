// Stand-in for the host's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

/** Renders a living entity's model and layers; the mod only hooks into it. */
public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity,
        S extends net.minecraft.client.renderer.entity.state.LivingEntityRenderState, M> {
    /** The skin texture the state is drawn with. */
    public abstract net.minecraft.resources.Identifier getTextureLocation(S state);

    /** Copies what the frame draws of the entity into its state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.id = entity.getId();
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
    }

    /** Submits the entity's model and layers; the stand-in has no models, so it submits nothing. */
    public void submit(S state, com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector) {
    }
}
