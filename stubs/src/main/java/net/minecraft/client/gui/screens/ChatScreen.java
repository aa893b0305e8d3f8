// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.client.input.MouseButtonEvent;

/** The chat input screen; the stand-in has no chat lines to click or scroll. */
public class ChatScreen extends Screen {
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
