// Stand-in for the host's net.minecraft.world.entity.player.Abilities: only what the mod calls (see README).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
