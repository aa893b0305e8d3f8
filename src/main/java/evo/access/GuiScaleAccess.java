/*
 * Pushes and pops a GUI scale on a graphics extractor, and exposes the animated scale, the closing
 * state and finishing the close.
 */
package evo.access;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface GuiScaleAccess {

    void evo$pushGuiScale(GuiGraphicsExtractor graphics);

    void evo$popGuiScale(GuiGraphicsExtractor graphics);

    void evo$finishClosing();

    float evo$animatedScale();

    boolean evo$isClosing();
}
