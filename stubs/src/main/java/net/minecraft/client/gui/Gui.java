// Stand-in for the host's net.minecraft.client.gui.Gui: only what the mod calls (see README).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the HUD and the open screen; setScreen removes the old screen and initialises the new one. */
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        if (previous != null) {
            previous.removed();
        }
        screen = next;
        if (next != null) {
            var window = Minecraft.getInstance().getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
