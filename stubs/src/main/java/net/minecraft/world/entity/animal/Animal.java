// Stand-in for the host's net.minecraft.world.entity.animal.Animal: only what the mod calls (see README).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A passive animal. */
public class Animal extends Mob {
    public Animal(Level level) {
        super(level);
    }
}
