// Stand-in for the host's net.minecraft.network.Connection: only what the mod calls (see README).
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * The client's link to a server. The stand-in keeps the packets sent through it, and hands each
 * received packet on to its listener with genericsFtw.
 */
public class Connection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private PacketListener packetListener;

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return sent;
    }

    /** The listener that received packets go to: the client's packet listener, set when it takes the connection. */
    public void setupInboundProtocol(PacketListener listener) {
        this.packetListener = listener;
    }

    /** A packet arrives from the server; the stand-in host calls it as its server would, and it goes on to the listener. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void channelRead0(Packet<?> packet) {
        genericsFtw((Packet) packet, packetListener);
    }

    /** Hands a received packet to its listener. */
    @SuppressWarnings("unchecked")
    public static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }
}
