// Stand-in for the host's net.minecraft.client.renderer.entity.RenderLayerParent: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

/** The renderer a layer belongs to, which owns the model the layer draws on. */
public interface RenderLayerParent<S, M> {
    M getModel();
}
