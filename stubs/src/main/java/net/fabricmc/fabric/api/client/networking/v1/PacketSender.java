// Stand-in for the host's net.fabricmc.fabric.api.client.networking.v1.PacketSender: handed to join callbacks.
package net.fabricmc.fabric.api.client.networking.v1;

public interface PacketSender {
}
