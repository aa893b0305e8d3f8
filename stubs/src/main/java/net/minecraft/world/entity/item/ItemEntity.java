// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: only what the mod calls (see README).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack lying in the world. */
public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
        bbWidth = 0.25F;
        bbHeight = 0.25F;
    }

    public ItemStack getItem() {
        return item;
    }
}
