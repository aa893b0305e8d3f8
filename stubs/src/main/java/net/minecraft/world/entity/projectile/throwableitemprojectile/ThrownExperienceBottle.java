// Stand-in for the host's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle: only what the mod calls (see README).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A thrown bottle o' enchanting. */
public class ThrownExperienceBottle extends Projectile {
    public ThrownExperienceBottle(Level level) {
        super(level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.07;
    }
}
