// Stand-in for the host's net.minecraft.world.item.ItemDisplayContext: only what the mod calls (see README).
package net.minecraft.world.item;

public class ItemDisplayContext {
}
