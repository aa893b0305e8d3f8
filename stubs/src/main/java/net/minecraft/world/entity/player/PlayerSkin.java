// Stand-in for the host's net.minecraft.world.entity.player.PlayerSkin: only what the mod calls (see README).
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** A player's body, cape and elytra textures and arm model. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
}
