// Stand-in for the host's net.minecraft.world.entity.player.Inventory: only what the mod calls (see README).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's 36 storage slots (0..8 hotbar), 4 armor slots and the off hand (40), plus the selected hotbar slot. */
public class Inventory implements Container {
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack;
    }

    /** Live view of the 36 storage slots. */
    public java.util.List<ItemStack> getNonEquipmentItems() {
        return Arrays.asList(items).subList(0, 36);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) selected = slot;
    }
}
