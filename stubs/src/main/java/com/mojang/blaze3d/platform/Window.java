// Stand-in for the host's com.mojang.blaze3d.platform.Window: only what the mod calls (see README).
package com.mojang.blaze3d.platform;

/** A window of fixed size with no native handle; the GUI scale divides the pixel size. */
public class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 2;

    /**
     * The window's new size, as the platform reports it to its size callback; the stand-in has no native window, so its
     * host calls this when it resizes the window. The framebuffer follows the window's size.
     */
    public void onResize(long window, int width, int height) {
        this.width = width;
        this.height = height;
    }
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    /** No native window exists on the stand-in host. */
    public long handle() {
        return 0L;
    }

    public boolean isFullscreen() {
        return false;
    }
}
