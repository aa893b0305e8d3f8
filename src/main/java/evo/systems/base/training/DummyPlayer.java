/*
 * The client-side training dummy that DummyPlayerManager adds to the local level: a remote player
 * with its own profile that always shows the skin it was created with.
 */
package evo.systems.base.training;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.player.PlayerSkin;

public class DummyPlayer extends RemotePlayer {

    private final PlayerSkin skin;

    public DummyPlayer(ClientLevel level, GameProfile profile, PlayerSkin skin) {
        super(level, profile);
        this.skin = skin;
    }

    @Override
    public PlayerSkin getSkin() {
        return skin;
    }
}
