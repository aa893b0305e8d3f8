// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu: only what the mod calls (see README).
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** The player's own screen: slots 0..4 craft result and grid, 5..8 armor, 9..35 storage, 36..44 hotbar, 45 off hand. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        Container craft = new CraftingSlots();
        for (int i = 0; i < 5; i++) addSlot(new Slot(craft, i, 98 + i * 18, 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        ChestMenu.addPlayerSlots(this, inventory, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    private static final class CraftingSlots implements Container {
        private final ItemStack[] items = new ItemStack[5];

        private CraftingSlots() {
            Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getContainerSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items[slot] = stack;
        }
    }
}
