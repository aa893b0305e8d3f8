// Stand-in for the host's net.minecraft.world.item.ItemUseAnimation: only what the mod calls (see README).
package net.minecraft.world.item;

/** How an item is held while it is used. */
public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT
}
