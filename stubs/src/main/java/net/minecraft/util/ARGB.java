// Stand-in for the host's net.minecraft.util.ARGB: only what the mod calls (see README).
package net.minecraft.util;

/** Packed 0xAARRGGBB colors. */
public class ARGB {
    /** The rgb's color with the given alpha (0..255). */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    /** 0xAARRGGBB to 0xAABBGGRR. */
    public static int toABGR(int argb) {
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16 & 0xFF);
    }
}
