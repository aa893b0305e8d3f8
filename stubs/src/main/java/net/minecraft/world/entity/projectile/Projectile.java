// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile: only what the mod calls (see README).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A thrown or shot entity. */
public class Projectile extends Entity {
    public Projectile(Level level) {
        super(level);
        bbWidth = 0.25F;
        bbHeight = 0.25F;
    }
}
