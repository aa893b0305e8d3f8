// Stand-in for the host's net.minecraft.client.renderer.ScreenEffectRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

/** The overlays drawn over the view after the hands; the stand-in has the fire only. */
public class ScreenEffectRenderer {
    private static final net.minecraft.client.renderer.rendertype.RenderType FIRE_SCREEN_EFFECT = net.minecraft.client.renderer.rendertype.RenderType.create(
            "fire_screen_effect", net.minecraft.client.renderer.rendertype.RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());
    /** The fire's sprite on the block atlas; the stand-in's atlas holds no pixels. */
    private final net.minecraft.client.renderer.texture.TextureAtlasSprite fireSprite = new net.minecraft.client.renderer.texture.TextureAtlasSprite();

    /** The overlays for the camera's player: the flames while it burns. */
    public void renderScreenEffect(boolean sleeping, float partialTick, SubmitNodeCollector collector) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && !sleeping && player.isOnFire()) submitFire(new com.mojang.blaze3d.vertex.PoseStack(), collector, fireSprite);
    }

    /** The flames over the view while the player burns: a quad over the lower part of the view. */
    private static void submitFire(com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector,
                                   net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        collector.submitCustomGeometry(poseStack, FIRE_SCREEN_EFFECT, (pose, buffer) -> {
            buffer.addVertex(pose, -1.0F, -1.0F, -0.5F).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.addVertex(pose, 1.0F, -1.0F, -0.5F).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.addVertex(pose, 1.0F, 0.0F, -0.5F).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 0.9F);
            buffer.addVertex(pose, -1.0F, 0.0F, -0.5F).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, 0.9F);
        });
    }
}
