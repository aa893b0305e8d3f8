// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile: only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

public class Projectile {
}
