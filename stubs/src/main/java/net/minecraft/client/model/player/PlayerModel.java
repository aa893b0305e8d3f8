// Stand-in for the host's net.minecraft.client.model.player.PlayerModel: only what the mod calls (see README).
package net.minecraft.client.model.player;

public class PlayerModel {
}
