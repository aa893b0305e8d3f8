// Stand-in for the host's net.minecraft.util.Mth: only what the mod calls (see README).
package net.minecraft.util;

public class Mth {
    /** The smallest multiple of multiple that is at least value (multiple > 0). */
    public static int roundToward(int value, int multiple) {
        return (value + multiple - 1) / multiple * multiple;
    }

    /** Blends two angles in degrees the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static float sin(double value) {
        return (float) Math.sin(value);
    }

    public static float cos(double value) {
        return (float) Math.cos(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    /** The part above the floor: frac(2.25) is 0.25 and frac(-0.25) is 0.75. */
    public static float frac(float value) {
        return value - (float) Math.floor(value);
    }

    public static double frac(double value) {
        return value - Math.floor(value);
    }

    public static float invSqrt(float value) {
        return (float) (1.0 / Math.sqrt(value));
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** Rounds toward the start like an integer step: lerpInt(0.5, 0, 3) is 1. */
    public static int lerpInt(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (end - start));
    }

    /** Hue, saturation and value in 0..1 to an ARGB colour with the given alpha (0..255). */
    public static int hsvToArgb(float hue, float saturation, float value, int alpha) {
        int rgb = java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
        return alpha << 24 | rgb;
    }

    /** The angle moved into -180 (exclusive) .. 180 (inclusive). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360d;
        if (wrapped >= 180d) wrapped -= 360d;
        if (wrapped < -180d) wrapped += 360d;
        return wrapped;
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

}
