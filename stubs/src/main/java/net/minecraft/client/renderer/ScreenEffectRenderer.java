// Stand-in for the host's net.minecraft.client.renderer.ScreenEffectRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

/** The overlays drawn over the view; the stand-in draws nothing. */
public class ScreenEffectRenderer {
    /** The flames over the view while the player burns. */
    private static void submitFire(com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector,
                                   net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
    }
}
