// Stand-in for the host's net.minecraft.client.renderer.entity.layers.WingsLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

/** The elytra on a humanoid's back. */
public class WingsLayer {
    /** The elytra texture a player's skin brings, or null to use the elytra item's own. */
    private static net.minecraft.resources.Identifier getPlayerElytraTexture(net.minecraft.client.renderer.entity.state.HumanoidRenderState state) {
        return state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState avatar && avatar.skin != null
                && avatar.skin.elytra() != null ? avatar.skin.elytra().texturePath() : null;
    }
}
