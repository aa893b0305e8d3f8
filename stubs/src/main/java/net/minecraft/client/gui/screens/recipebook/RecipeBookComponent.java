// Stand-in for the host's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent: only what the mod calls (see README).
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
}
