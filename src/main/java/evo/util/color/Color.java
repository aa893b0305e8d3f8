/*
 * An immutable ARGB colour. Channels are 0-255 ints; the static helpers work on packed ARGB ints.
 * mulAlpha scales the colour's own alpha, getRGBWithAlpha and withAlpha replace it, and mix/lerp
 * blend every channel linearly.
 */
package evo.util.color;

public class Color {
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);

    private final int value;

    public Color(int argb) {
        this.value = argb;
    }

    public Color(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    public Color(int red, int green, int blue, int alpha) {
        this.value = (clamp(alpha) << 24) | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    public int getRGB() {
        return value;
    }

    public int getRed() {
        return value >> 16 & 0xFF;
    }

    public int getGreen() {
        return value >> 8 & 0xFF;
    }

    public int getBlue() {
        return value & 0xFF;
    }

    public int getAlpha() {
        return value >>> 24;
    }

    /** This colour with its alpha multiplied by factor (0-1). */
    public Color mulAlpha(float factor) {
        return withAlpha(Math.round(getAlpha() * clamp01(factor)));
    }

    /** This colour with alpha replaced by the given 0-255 value. */
    public Color withAlpha(int alpha) {
        return new Color(getRed(), getGreen(), getBlue(), alpha);
    }

    /** This colour with alpha replaced by alpha (0-1). */
    public Color withAlpha(float alpha) {
        return new Color(getRGBWithAlpha(alpha));
    }

    /** This colour moved toward white by amount (0-1), alpha kept. */
    public Color brighter(float amount) {
        return new Color(lerpChannels(value, value | 0xFFFFFF, amount));
    }

    /** This colour moved toward black by amount (0-1), alpha kept. */
    public Color darker(float amount) {
        return new Color(lerpChannels(value, value & 0xFF000000, amount));
    }

    /** This colour's packed ARGB with alpha replaced by alpha (0-1). */
    public int getRGBWithAlpha(float alpha) {
        return getRGBWithAlpha(value, alpha);
    }

    /** This colour moved toward other by t (0 keeps this, 1 gives other). */
    public Color mix(Color other, float t) {
        return lerp(this, other, t);
    }

    public static Color lerp(Color from, Color to, float t) {
        return new Color(lerpChannels(from.value, to.value, t));
    }

    /** The packed colour with its alpha replaced by alpha (0-1). */
    public static int getRGBWithAlpha(int argb, float alpha) {
        return (argb & 0xFFFFFF) | (Math.round(clamp01(alpha) * 255) << 24);
    }

    /** The RGB of from moved toward to by t, with alpha (0-1) as its alpha. */
    public static int mixRGB(int from, int to, float t, float alpha) {
        return getRGBWithAlpha(lerpChannels(from, to, t), alpha);
    }

    public static Color fromHSB(float hue, float saturation, float brightness) {
        return new Color(java.awt.Color.HSBtoRGB(hue, saturation, brightness));
    }

    public static Color getHSBColor(float hue, float saturation, float brightness) {
        return fromHSB(hue, saturation, brightness);
    }

    private static int lerpChannels(int from, int to, float t) {
        float k = clamp01(t);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            result |= Math.round(a + (b - a) * k) << shift;
        }
        return result;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
