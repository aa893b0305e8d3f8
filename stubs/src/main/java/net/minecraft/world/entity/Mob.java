// Stand-in for the host's net.minecraft.world.entity.Mob: only what the mod calls (see README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity with its own behaviour. */
public class Mob extends LivingEntity {
    public Mob(Level level) {
        super(level);
    }
}
