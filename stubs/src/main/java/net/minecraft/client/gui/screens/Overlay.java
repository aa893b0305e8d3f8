// Stand-in for the host's net.minecraft.client.gui.screens.Overlay: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A full-window layer drawn over the screen, such as the loading overlay. */
public abstract class Overlay {
    /** Draws the overlay; the frame draws it in place of the screen while it is shown. */
    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a);
}
