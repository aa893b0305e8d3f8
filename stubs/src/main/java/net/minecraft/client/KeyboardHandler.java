// Stand-in for the host's net.minecraft.client.KeyboardHandler: only what the mod calls (see README).
package net.minecraft.client;

/** Holds the clipboard text in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
