// Stand-in for the host's net.minecraft.client.TextureFilteringMethod: only what the mod calls (see README).
package net.minecraft.client;

public class TextureFilteringMethod {
}
