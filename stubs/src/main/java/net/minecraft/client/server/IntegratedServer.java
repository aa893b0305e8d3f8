// Stand-in for the host's net.minecraft.client.server.IntegratedServer: only what the mod calls (see README).
package net.minecraft.client.server;

public class IntegratedServer {
    /** The level name of the world the stand-in host opened. */
    public String levelName = "world";

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return () -> levelName;
    }

}
