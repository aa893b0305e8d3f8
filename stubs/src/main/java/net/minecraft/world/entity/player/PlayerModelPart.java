// Stand-in for the host's net.minecraft.world.entity.player.PlayerModelPart: only what the mod calls (see README).
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT
}
