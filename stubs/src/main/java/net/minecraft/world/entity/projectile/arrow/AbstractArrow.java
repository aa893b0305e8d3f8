// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.AbstractArrow: only what the mod calls (see README).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** An arrow or trident in flight or stuck in a block. */
public class AbstractArrow extends Projectile {
    public AbstractArrow(Level level) {
        super(level);
    }
}
