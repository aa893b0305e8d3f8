// Stand-in for the host's net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A signed chat command the client sends, without the leading slash; the stand-in carries no signatures. */
public record ServerboundChatCommandSignedPacket(String command) implements Packet<Object> {
}
