// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

/** Draws entities; holds the camera of the frame being drawn, or null before the first frame. */
public class EntityRenderDispatcher {
    private net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> playerRenderer;

    /** Built when first asked for, after the mods have started: the layers registered for it are added then. */
    @SuppressWarnings("unchecked")
    public synchronized net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> getPlayerRenderer(
            net.minecraft.client.player.AbstractClientPlayer player) {
        if (playerRenderer == null) {
            var renderer = new net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer>();
            net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(renderer,
                    layer -> renderer.addLayer((net.minecraft.client.renderer.entity.layers.RenderLayer<net.minecraft.client.renderer.entity.state.AvatarRenderState,
                            net.minecraft.client.model.player.PlayerModel>) layer));
            playerRenderer = renderer;
        }
        return playerRenderer;
    }

    public Camera camera;

    /** Squared distance from the frame's camera to the entity; 0 before the first frame. */
    public double distanceToSqr(net.minecraft.world.entity.Entity entity) {
        return camera == null ? 0.0 : camera.position().distanceToSqr(entity.getX(), entity.getY(), entity.getZ());
    }
}
