// Stand-in for the host's net.minecraft.network.PacketListener: only what the mod calls (see README).
package net.minecraft.network;

/** Handles the packets of one connection phase. */
public interface PacketListener {
}
