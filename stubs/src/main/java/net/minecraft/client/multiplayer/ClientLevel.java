// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
