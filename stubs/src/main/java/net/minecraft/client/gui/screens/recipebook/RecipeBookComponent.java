// Stand-in for the host's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent: only what the mod calls (see README).
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent<T> {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
