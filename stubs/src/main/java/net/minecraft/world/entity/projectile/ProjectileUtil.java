// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
