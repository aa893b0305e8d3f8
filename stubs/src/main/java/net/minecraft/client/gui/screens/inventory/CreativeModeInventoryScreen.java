// Stand-in for the host's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory; the mod only recognises it to leave it alone. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(AbstractContainerMenu menu) {
        super(menu);
    }
}
