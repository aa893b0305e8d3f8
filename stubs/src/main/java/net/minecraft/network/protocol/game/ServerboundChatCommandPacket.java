// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundChatCommandPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A chat command the client sends, without the leading slash. */
public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
