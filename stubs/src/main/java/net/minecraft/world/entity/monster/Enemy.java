// Stand-in for the host's net.minecraft.world.entity.monster.Enemy: only what the mod calls (see README).
package net.minecraft.world.entity.monster;

/** Marks the entities that are hostile to players. */
public interface Enemy {
}
