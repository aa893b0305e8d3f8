// Stand-in for the host's net.minecraft.client.player.RemotePlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
}
