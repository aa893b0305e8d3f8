// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: only what the mod calls (see README).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
