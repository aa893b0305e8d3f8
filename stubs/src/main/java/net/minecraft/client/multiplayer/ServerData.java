// Stand-in for the host's net.minecraft.client.multiplayer.ServerData: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ServerData {
    public enum Type {
        LAN,
        REALM,
        OTHER
    }

    public Type type = Type.OTHER;

    public ServerData() {
    }

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public String name;
    public String ip;
}
