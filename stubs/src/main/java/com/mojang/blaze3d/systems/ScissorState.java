// Stand-in for the host's com.mojang.blaze3d.systems.ScissorState: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

/** An optional scissor rectangle in framebuffer pixels. */
public class ScissorState {
    private boolean enabled;
    private int x;
    private int y;
    private int width;
    private int height;

    public void enable(int x, int y, int width, int height) {
        this.enabled = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void disable() {
        this.enabled = false;
    }

    public boolean enabled() {
        return enabled;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
