// Stand-in for the host's net.minecraft.client.player.LocalPlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class LocalPlayer {
}
