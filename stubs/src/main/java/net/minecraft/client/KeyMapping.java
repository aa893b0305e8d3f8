// Stand-in for the host's net.minecraft.client.KeyMapping: only what the mod calls (see README).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** A named game key binding on a key; KeyboardHandler.keyPress holds it down while its key is held. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private boolean down;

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

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
