// Stand-in for the host's net.minecraft.client.renderer.entity.state.AvatarRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    /** The player's skin, cape and elytra textures. */
    public net.minecraft.world.entity.player.PlayerSkin skin;
    /** Whether the player shows the cape part of the skin. */
    public boolean showCape;
    /** The line drawn under the name tag, or null for none. */
    public net.minecraft.network.chat.Component scoreText;
}
