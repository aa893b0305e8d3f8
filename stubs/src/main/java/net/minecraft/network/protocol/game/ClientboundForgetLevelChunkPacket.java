// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/** The server no longer sends this chunk to the client, which unloads it. */
public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleForgetLevelChunk(this);
    }
}
