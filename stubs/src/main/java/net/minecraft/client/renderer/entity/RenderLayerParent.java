// Stand-in for the host's net.minecraft.client.renderer.entity.RenderLayerParent: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

public class RenderLayerParent {
}
