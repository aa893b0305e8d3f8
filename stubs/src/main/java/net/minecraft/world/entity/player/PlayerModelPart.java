// Stand-in for the host's net.minecraft.world.entity.player.PlayerModelPart: only what the mod calls (see README).
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
