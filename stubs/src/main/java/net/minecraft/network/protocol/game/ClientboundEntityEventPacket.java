// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundEntityEventPacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.multiplayer.ClientLevel;

/** The server's note that something happened to an entity, by event id (35: a totem was used). */
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(int entityId, byte eventId) {
        this.entityId = entityId;
        this.eventId = eventId;
    }

    public Entity getEntity(ClientLevel level) {
        return level.getEntity(entityId);
    }

    public byte getEventId() {
        return eventId;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityEvent(this);
    }
}
