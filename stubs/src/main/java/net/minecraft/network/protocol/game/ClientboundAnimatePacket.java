// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundAnimatePacket: only what the mod calls (see README).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server's note that an entity played an animation, such as a critical hit. */
public class ClientboundAnimatePacket implements Packet<Object> {
    public static final int CRITICAL_HIT = 4;

    private final int id;
    private final int action;

    public ClientboundAnimatePacket(int id, int action) {
        this.id = id;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getAction() {
        return action;
    }
}
