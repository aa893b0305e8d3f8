// Stand-in for the host's net.minecraft.world.inventory.ChestMenu: only what the mod calls (see README).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A chest's slots (rows of 9) followed by the player's 27 storage slots and the hotbar. */
public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.rows = container.getContainerSize() / 9;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        addPlayerSlots(this, playerInventory, 18 + container.getContainerSize() / 9 * 18 + 13);
    }

    static void addPlayerSlots(AbstractContainerMenu menu, Inventory inventory, int top) {
        for (int i = 9; i < 36; i++) menu.addSlot(new Slot(inventory, i, 8 + i % 9 * 18, top + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) menu.addSlot(new Slot(inventory, i, 8 + i * 18, top + 58));
    }

    public int getRowCount() {
        return rows;
    }
}
