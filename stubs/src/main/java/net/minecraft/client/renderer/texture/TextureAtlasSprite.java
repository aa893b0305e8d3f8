// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite: only what the mod calls (see README).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
