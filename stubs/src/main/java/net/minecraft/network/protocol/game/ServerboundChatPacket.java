// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundChatPacket: only what the host sends (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A chat line the client sends. */
public record ServerboundChatPacket(String message) implements Packet<Object> {
}
