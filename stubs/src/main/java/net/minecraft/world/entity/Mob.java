// Stand-in for the host's net.minecraft.world.entity.Mob: only what the mod calls (see README).
package net.minecraft.world.entity;

public class Mob {
}
