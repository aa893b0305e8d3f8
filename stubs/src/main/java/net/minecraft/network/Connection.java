// Stand-in for the host's net.minecraft.network.Connection: only what the mod calls (see README).
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * The client's link to a server. The stand-in keeps the packets sent through it, and hands
 * received packets to the listener with genericsFtw.
 */
public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    /** Hands a received packet to its listener; the stand-in host calls it for each packet it delivers. */
    public static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
    }
}
