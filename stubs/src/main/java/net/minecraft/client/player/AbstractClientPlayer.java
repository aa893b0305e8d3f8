// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
