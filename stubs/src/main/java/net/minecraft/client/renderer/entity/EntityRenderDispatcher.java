// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

/** Draws entities; holds the camera of the frame being drawn, or null before the first frame. */
public class EntityRenderDispatcher {
    private final net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> playerRenderer =
            new net.minecraft.client.renderer.entity.player.AvatarRenderer<>();

    public net.minecraft.client.renderer.entity.player.AvatarRenderer<net.minecraft.client.player.AbstractClientPlayer> getPlayerRenderer(
            net.minecraft.client.player.AbstractClientPlayer player) {
        return playerRenderer;
    }

    public Camera camera;
}
