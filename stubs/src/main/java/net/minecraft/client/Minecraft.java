// Stand-in for the host's net.minecraft.client.Minecraft: only what the mod calls (see README).
package net.minecraft.client;

public class Minecraft {
    /** The server entry the stand-in host says it is connected to; null when not on a server. */
    public net.minecraft.client.multiplayer.ServerData currentServer;

    public net.minecraft.client.multiplayer.ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }
    private static final Minecraft INSTANCE = new Minecraft();

    public final java.io.File gameDirectory = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toFile();

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
