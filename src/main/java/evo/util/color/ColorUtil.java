/*
 * Helpers on packed ARGB ints and formatted text: each channel as a 0-1 float, and a string with
 * its section-sign formatting codes removed.
 */
package evo.util.color;

import java.util.regex.Pattern;

public final class ColorUtil {
    private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

    private ColorUtil() {
    }

    public static float redf(int argb) {
        return (argb >> 16 & 0xFF) / 255f;
    }

    public static float greenf(int argb) {
        return (argb >> 8 & 0xFF) / 255f;
    }

    public static float bluef(int argb) {
        return (argb & 0xFF) / 255f;
    }

    public static float alphaf(int argb) {
        return (argb >>> 24) / 255f;
    }

    public static String removeFormatting(String text) {
        return text == null ? null : FORMATTING.matcher(text).replaceAll("");
    }
}
