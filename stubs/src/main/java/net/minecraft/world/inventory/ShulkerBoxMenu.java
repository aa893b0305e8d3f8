// Stand-in for the host's net.minecraft.world.inventory.ShulkerBoxMenu: only what the mod calls (see README).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A shulker box's 27 slots followed by the player's storage slots and the hotbar. */
public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        ChestMenu.addPlayerSlots(this, playerInventory, 84);
    }
}
