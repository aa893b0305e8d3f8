// Stand-in for the host's net.minecraft.client.MouseHandler: only what the mod calls (see README).
package net.minecraft.client;

/** The cursor position in window pixels, as the stand-in host last set it. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
