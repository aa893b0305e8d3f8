// Stand-in for the host's net.minecraft.world.entity.item.PrimedTnt: only what the mod calls (see README).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Lit TNT counting down its fuse in ticks. */
public class PrimedTnt extends Entity {
    private int fuse;

    public PrimedTnt(Level level, int fuse) {
        super(level);
        this.fuse = fuse;
        bbWidth = 0.98F;
        bbHeight = 0.98F;
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }
}
