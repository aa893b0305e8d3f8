// Stand-in for the host's net.minecraft.client.multiplayer.PlayerInfo: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
