// Stand-in for the host's net.minecraft.world.entity.player.PlayerModelType: only what the mod calls (see README).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
