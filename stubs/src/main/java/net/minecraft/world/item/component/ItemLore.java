// Stand-in for the host's net.minecraft.world.item.component.ItemLore: only what the mod calls (see README).
package net.minecraft.world.item.component;

public class ItemLore {
}
