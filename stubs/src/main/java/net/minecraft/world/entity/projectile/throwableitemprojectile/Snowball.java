// Stand-in for the host's net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: only what the mod calls (see README).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A thrown snowball. */
public class Snowball extends Projectile {
    public Snowball(Level level) {
        super(level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }
}
