// Stand-in for the host's net.minecraft.network.protocol.Packet: only what the mod calls (see README).
package net.minecraft.network.protocol;

public class Packet {
}
