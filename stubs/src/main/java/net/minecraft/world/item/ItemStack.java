// Stand-in for the host's net.minecraft.world.item.ItemStack: only what the mod calls (see README).
package net.minecraft.world.item;

public class ItemStack {
}
