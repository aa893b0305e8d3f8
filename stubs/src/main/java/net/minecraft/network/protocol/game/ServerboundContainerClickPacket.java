// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

public class ServerboundContainerClickPacket {
}
