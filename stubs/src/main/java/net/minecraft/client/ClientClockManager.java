// Stand-in for the host's net.minecraft.client.ClientClockManager: only what the mod calls (see README).
package net.minecraft.client;

public class ClientClockManager {
}
