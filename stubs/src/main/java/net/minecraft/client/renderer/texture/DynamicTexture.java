// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture: only what the mod calls (see README).
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
