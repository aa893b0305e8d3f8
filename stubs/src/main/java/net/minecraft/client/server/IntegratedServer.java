// Stand-in for the host's net.minecraft.client.server.IntegratedServer: only what the mod calls (see README).
package net.minecraft.client.server;

public class IntegratedServer {
}
