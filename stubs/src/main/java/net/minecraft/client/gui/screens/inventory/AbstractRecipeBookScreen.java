// Stand-in for the host's net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens.inventory;

public class AbstractRecipeBookScreen {
}
