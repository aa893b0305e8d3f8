// Stand-in for the host's net.minecraft.client.KeyMapping: only what the mod calls (see README).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A named game key binding on a key or mouse button (GLFW's codes for the two don't overlap); KeyboardHandler.keyPress
 * and MouseHandler.onButton hold it down while its key is held, and count its presses as clicks.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    /** Holds or lets go every mapping bound to the key. */
    public static void set(int key, boolean held) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.setDown(held);
        }
    }

    /** Counts a press of the key as a click of every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** Takes one counted click, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
