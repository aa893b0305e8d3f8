/*
 * Derives three color sets from a base color (shell, rim and glow), plus a caller-supplied custom
 * set, and exposes whichever one is active through the channel getters and light(). configure
 * fills the sets and their light values; select or override then switch the active set, so
 * configure must run before select returns meaningful lights.
 */
package evo.systems.cosmetic.watch;

import evo.util.color.Color;

/**
 * Colors the skin watch's shell, rim, and glow, and tracks the light value the currently selected
 * part is drawn with.
 */
public final class WatchColors {

    private static final int CHANNELS = 4;
    private static final int RED = 0;
    private static final int GREEN = 1;
    private static final int BLUE = 2;
    private static final int ALPHA = 3;

    /**
     * Converts 0–255 color channels to 0–1.
     */
    private static final float BYTE_SCALE = 1f / 255f;
    private static final float SHELL_BASE = 0.055f;
    private static final float SHELL_TINT = 0.13f;

    private static final float RIM_BASE = 0.10f;
    private static final float RIM_TINT = 0.62f;

    private static final float GLOW_BASE = 0.28f;
    private static final float GLOW_TINT = 1.0f;

    private final float[] shell = new float[CHANNELS];
    private final float[] rim = new float[CHANNELS];
    private final float[] glow = new float[CHANNELS];
    private final float[] custom = new float[CHANNELS];
    private final int[] lights = new int[3];

    /**
     * Starts on shell, which reads all zeros until configure runs.
     */
    private float[] active = shell;
    private int activeLight;

    /** Derives the shell, rim and glow tints from a base color; the glow is drawn full bright. */
    public void configure(Color color, float alpha, int activeLight) {
        float r = color.getRed() * BYTE_SCALE;
        float g = color.getGreen() * BYTE_SCALE;
        float b = color.getBlue() * BYTE_SCALE;
        // Each tint is base + channel × tint, capped at 1 by fill. For red 255: shell 0.185, rim
        // 0.72, and glow 1.28 capped to 1.
        fill(shell, SHELL_BASE + r * SHELL_TINT, SHELL_BASE + g * SHELL_TINT, SHELL_BASE + b * SHELL_TINT, alpha);
        fill(rim, RIM_BASE + r * RIM_TINT, RIM_BASE + g * RIM_TINT, RIM_BASE + b * RIM_TINT, alpha);
        fill(glow, GLOW_BASE + r * GLOW_TINT, GLOW_BASE + g * GLOW_TINT, GLOW_BASE + b * GLOW_TINT, alpha);
        lights[0] = activeLight;
        lights[1] = activeLight;
        // full brightness
        lights[2] = 15728880;
        this.activeLight = activeLight;
    }

    /**
     * Channel 1 selects rim and 2 selects glow; any other value selects shell. The light comes
     * from lights[channel]: the shell and rim use the configured light.
     */
    public void select(int channel) {
        switch (channel) {
            case 1:
                active = rim;
                break;
            case 2:
                active = glow;
                break;
            default:
                channel = 0;
                active = shell;
                break;
        }
        activeLight = lights[channel];
    }

    /** Uses an explicit color and light until the next select replaces it. */
    public void override(float red, float green, float blue, float alpha, int light) {
        fill(custom, red, green, blue, alpha);
        active = custom;
        activeLight = light;
    }

    public float red() {
        return active[RED];
    }

    public float green() {
        return active[GREEN];
    }

    public float blue() {
        return active[BLUE];
    }

    public float alpha() {
        return active[ALPHA];
    }

    public int light() {
        return activeLight;
    }

    /**
     * Only the color channels are capped; alpha is stored as given.
     */
    private static void fill(float[] target, float r, float g, float b, float a) {
        target[RED] = Math.min(r, 1f);
        target[GREEN] = Math.min(g, 1f);
        target[BLUE] = Math.min(b, 1f);
        target[ALPHA] = a;
    }
}
