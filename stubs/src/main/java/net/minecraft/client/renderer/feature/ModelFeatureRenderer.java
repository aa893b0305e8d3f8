// Stand-in for the host's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
}
