// Stand-in for the host's net.minecraft.world.entity.LightningBolt: only what the stand-in host calls (see README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lightning strike. */
public class LightningBolt extends Entity {
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(level);
    }
}
