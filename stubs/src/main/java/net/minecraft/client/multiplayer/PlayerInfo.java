// Stand-in for the host's net.minecraft.client.multiplayer.PlayerInfo: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class PlayerInfo {
    private final com.mojang.authlib.GameProfile profile;

    public PlayerInfo(com.mojang.authlib.GameProfile profile) {
        this.profile = profile;
    }

    public com.mojang.authlib.GameProfile getProfile() {
        return profile;
    }

    /** Game mode and ping the server reported for this player; the stand-in host reports survival and 0 ms. */
    private net.minecraft.world.level.GameType gameMode = net.minecraft.world.level.GameType.SURVIVAL;
    private int latency;

    public net.minecraft.world.level.GameType getGameMode() {
        return gameMode;
    }

    public int getLatency() {
        return latency;
    }

    /** The skin the server sent; the stand-in host sends none, so it is the default for the profile. */
    public net.minecraft.world.entity.player.PlayerSkin getSkin() {
        return net.minecraft.client.resources.DefaultPlayerSkin.get(profile);
    }

    public boolean showHat() {
        return true;
    }
}
