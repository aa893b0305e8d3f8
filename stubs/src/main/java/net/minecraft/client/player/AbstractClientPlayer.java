// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class AbstractClientPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.client.entity.ClientAvatarEntity {
    private final net.minecraft.client.entity.ClientAvatarState avatarState = new net.minecraft.client.entity.ClientAvatarState();
    public final net.minecraft.world.entity.ElytraAnimationState elytraAnimationState = new net.minecraft.world.entity.ElytraAnimationState();
    /** The skin the stand-in host gives this player; the profile's default skin while unset. */
    public net.minecraft.world.entity.player.PlayerSkin skin;

    public AbstractClientPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }

    public net.minecraft.client.entity.ClientAvatarState avatarState() { return avatarState; }
    /** The scale of the world's FOV for this player: a spyglass in use narrows it to a tenth in first person. */
    public float getFieldOfViewModifier(boolean firstPerson, float fovEffectScale) {
        return firstPerson && isScoping() ? 0.1F : 1.0F;
    }
    /** The stand-in scoreboard shows no objective below names. */
    public net.minecraft.network.chat.Component belowNameDisplay() { return null; }
    public net.minecraft.world.entity.player.PlayerSkin getSkin() {
        return skin != null ? skin : net.minecraft.client.resources.DefaultPlayerSkin.get(getGameProfile());
    }
}
