// Stand-in for the host's net.minecraft.client.multiplayer.ServerData: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
}
