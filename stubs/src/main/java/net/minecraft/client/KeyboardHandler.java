// Stand-in for the host's net.minecraft.client.KeyboardHandler: only what the mod calls (see README).
package net.minecraft.client;

/** Holds the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    /**
     * A key event from the window: a press (action 1) or repeat (2) holds the key down, a release (0) lets it go, where
     * InputConstants.isKeyDown reads it; a press goes to the open screen, or with no screen holds the game's key
     * mappings on that key, which a release lets go.
     */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent key) {
        com.mojang.blaze3d.platform.InputConstants.setKeyDown(key.key(), action != 0);
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (action == 1 && screen != null) screen.keyPressed(key);
        else if (action == 0 || screen == null) KeyMapping.set(key.key(), action != 0);
    }

    /** A character typed in the window goes to the open screen. */
    public void charTyped(long window, net.minecraft.client.input.CharacterEvent event) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.charTyped(event);
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
