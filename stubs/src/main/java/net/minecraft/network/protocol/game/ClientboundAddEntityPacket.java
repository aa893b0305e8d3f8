// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what the stand-in host calls (see README).
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The server's note that an entity came into the client's view: its id, kind and place. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;

    /** The stand-in keeps the id, kind and place; the rest is what vanilla's server sends. */
    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot, EntityType<?> type, int data,
                                      Vec3 movement, double yHeadRot) {
        this.id = id;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }
}
