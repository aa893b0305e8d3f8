// Stand-in for the host's net.minecraft.client.entity.ClientAvatarEntity: only what the mod calls (see README).
package net.minecraft.client.entity;

/** What the client knows of a player-like entity for drawing it. */
public interface ClientAvatarEntity {
    ClientAvatarState avatarState();

    net.minecraft.world.entity.player.PlayerSkin getSkin();

    /** The line shown under the name (the below-name score), or null for none. */
    net.minecraft.network.chat.Component belowNameDisplay();
}
