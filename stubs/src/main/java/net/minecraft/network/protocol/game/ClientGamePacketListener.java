// Stand-in for the host's net.minecraft.network.protocol.game.ClientGamePacketListener: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** Handles the packets the server sends while the client plays. */
public interface ClientGamePacketListener extends PacketListener {
    void handleEntityEvent(ClientboundEntityEventPacket packet);

    void handleBossUpdate(ClientboundBossEventPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleDamageEvent(ClientboundDamageEventPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);
}
