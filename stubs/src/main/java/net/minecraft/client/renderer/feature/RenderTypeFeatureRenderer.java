// Stand-in for the host's net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

public class RenderTypeFeatureRenderer {
}
