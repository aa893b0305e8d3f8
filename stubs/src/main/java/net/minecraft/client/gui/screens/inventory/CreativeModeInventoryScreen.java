// Stand-in for the host's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen {
}
