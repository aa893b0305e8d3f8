// Stand-in for the host's net.minecraft.client.KeyMapping: only what the mod calls (see README).
package net.minecraft.client;

/** A named game key binding; the stand-in host presses and releases it with setDown. */
public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
