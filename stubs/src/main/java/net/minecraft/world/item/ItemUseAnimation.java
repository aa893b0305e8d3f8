// Stand-in for the host's net.minecraft.world.item.ItemUseAnimation: only what the mod calls (see README).
package net.minecraft.world.item;

public class ItemUseAnimation {
}
