// Stand-in for the host's net.minecraft.client.renderer.state.gui.GuiRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** What one frame's GUI submitted, in order; the stand-in keeps the elements and never draws them. */
public class GuiRenderState {
    private final List<Object> elements = new ArrayList<>();
    private int strata;

    public void submit(Object element) {
        elements.add(element);
    }

    public void submitGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    public void nextStratum() {
        strata++;
    }

    public List<Object> elements() {
        return elements;
    }

    /** The host clears the state at the start of each frame. */
    public void reset() {
        elements.clear();
        strata = 0;
    }
}
