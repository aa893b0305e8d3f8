// Stand-in for the host's net.minecraft.client.TextureFilteringMethod: only what the mod calls (see README).
package net.minecraft.client;

/** How textures are filtered. */
public enum TextureFilteringMethod {
    NONE,
    RGSS,
    ANISOTROPIC
}
