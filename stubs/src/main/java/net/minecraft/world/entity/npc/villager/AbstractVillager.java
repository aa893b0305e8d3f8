// Stand-in for the host's net.minecraft.world.entity.npc.villager.AbstractVillager: only what the mod calls (see README).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class AbstractVillager extends Mob {
    public AbstractVillager(Level level) {
        super(level);
    }
}
