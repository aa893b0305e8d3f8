// Stand-in for the host's net.minecraft.client.resources.DefaultPlayerSkin: only what the mod calls (see README).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The skin a player without a downloaded one gets; the stand-in host has a single wide default. */
public class DefaultPlayerSkin {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final PlayerSkin SKIN = new PlayerSkin(new ClientAsset.ResourceTexture(TEXTURE, TEXTURE), null, null, PlayerModelType.WIDE, true);

    public static Identifier getDefaultTexture() {
        return TEXTURE;
    }

    public static PlayerSkin getDefaultSkin() {
        return SKIN;
    }

    public static PlayerSkin get(GameProfile profile) {
        return SKIN;
    }
}
