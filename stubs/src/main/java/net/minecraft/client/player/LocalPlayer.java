// Stand-in for the host's net.minecraft.client.player.LocalPlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
    /** The connection to the server the player is on. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }

    /** One game tick of the player: it ages by a tick. */
    public void tick() {
        tickCount++;
    }

    /** Closes the open container screen. */
    public void closeContainer() {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }
}
