// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** One click in an open container: which container and which slot. */
public record ServerboundContainerClickPacket(int containerId, short slotNum) implements Packet<Object> {
}
