// Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener: only what the mod calls (see README).
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

/** Something on a screen that takes focus and mouse clicks. */
public interface GuiEventListener {
    void setFocused(boolean focused);

    boolean isFocused();

    default boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        return false;
    }
}
