// Stand-in for the host's net.minecraft.network.protocol.Packet: only what the mod calls (see README).
package net.minecraft.network.protocol;

/** A message between client and server, handled by a listener of type T. */
public interface Packet<T> {
    /** Hands the packet to its listener's handler; a packet the stand-in host does not act on goes nowhere. */
    default void handle(T listener) {
    }
}
