/*
 * Mouse helpers for HUD elements: the cursor in HUD space, rectangle hit tests, and whether HUD
 * item icons may be drawn.
 */
package evo.util;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.geom.builders.UVPair;

public final class MouseUtil implements MinecraftAccess {
    private MouseUtil() {
    }

    /** The cursor in window coordinates divided by scale, e.g. InterfaceModule.hudScale(). */
    public static UVPair getMouse(float scale) {
        return new UVPair((float) (mc.mouseHandler.xpos() / scale), (float) (mc.mouseHandler.ypos() / scale));
    }

    /** Whether the mouse lies inside the rectangle at x, y of the given width and height, edges included. */
    public static boolean isHovered(double x, double y, double width, double height, double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * Item icons are drawn over everything else, so HUD elements draw them only while no screen
     * but the chat is open.
     */
    public static boolean hudItemsVisible() {
        return mc.gui.screen() == null || mc.gui.screen() instanceof ChatScreen;
    }
}
