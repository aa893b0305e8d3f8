// Stand-in for the host's net.minecraft.client.renderer.entity.layers.RenderLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer {
}
