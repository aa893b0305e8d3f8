/*
 * Immutable value form of CrosshairProfile, with the allowed range and default for each setting.
 * matches compares any two profiles field by field, of copies any profile into this record, the
 * with methods return changed copies, and sanitized pulls every field into range. The record
 * constructor checks nothing, so out-of-range values remain until sanitized is called.
 */
package evo.systems.base.modules.impl.crosshair;

public record CrosshairProfileData(
        CrosshairStyle style,
        int color,
        int size,
        int thickness,
        int gap,
        boolean outline,
        float outlineOpacity,
        int outlineThickness,
        float opacity,
        boolean centerDot,
        boolean outerLines,
        int outerLength,
        int outerGap) implements CrosshairProfile {

    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 30;
    public static final int DEFAULT_SIZE = 6;
    public static final int DEFAULT_DOT_SIZE = 4;

    public static final int MIN_THICKNESS = 1;
    public static final int MAX_THICKNESS = 10;
    public static final int DEFAULT_THICKNESS = 2;

    public static final int MIN_GAP = 0;
    public static final int MAX_GAP = 30;
    public static final int DEFAULT_GAP = 3;

    public static final int MIN_OUTLINE_THICKNESS = 1;
    public static final int MAX_OUTLINE_THICKNESS = 4;
    public static final int DEFAULT_OUTLINE_THICKNESS = 1;

    public static final float MIN_OPACITY = 0.1F;
    public static final float MAX_OPACITY = 1.0F;
    public static final float DEFAULT_OPACITY = 1.0F;

    /**
     * Outline opacity may reach 0, while the main opacity stops at MIN_OPACITY. Both share
     * MAX_OPACITY as their upper bound.
     */
    public static final float MIN_OUTLINE_OPACITY = 0.0F;
    public static final float DEFAULT_OUTLINE_OPACITY = 1.0F;

    public static final int MIN_OUTER_LENGTH = 1;
    public static final int MAX_OUTER_LENGTH = 20;
    public static final int DEFAULT_OUTER_LENGTH = 2;

    public static final int MIN_OUTER_GAP = 0;
    public static final int MAX_OUTER_GAP = 40;
    public static final int DEFAULT_OUTER_GAP = 10;

    public static final int WHITE = 0xFFFFFFFF;

    /**
     * A cross with an outline on and the centre dot and outer lines off, with every value inside
     * its range.
     */
    public static final CrosshairProfileData DEFAULT = new CrosshairProfileData(
            CrosshairStyle.CROSS, WHITE, DEFAULT_SIZE, DEFAULT_THICKNESS, DEFAULT_GAP,
            true, DEFAULT_OUTLINE_OPACITY, DEFAULT_OUTLINE_THICKNESS, DEFAULT_OPACITY,
            false, false, DEFAULT_OUTER_LENGTH, DEFAULT_OUTER_GAP);

    /**
     * Requires exact equality of all thirteen fields, from any two implementations. Float.compare
     * treats NaN as equal to NaN and 0.0 as different from -0.0. A null argument throws.
     */
    public static boolean matches(CrosshairProfile a, CrosshairProfile b) {
        return a.style() == b.style()
                && a.color() == b.color()
                && a.size() == b.size()
                && a.thickness() == b.thickness()
                && a.gap() == b.gap()
                && a.outline() == b.outline()
                && Float.compare(a.outlineOpacity(), b.outlineOpacity()) == 0
                && a.outlineThickness() == b.outlineThickness()
                && Float.compare(a.opacity(), b.opacity()) == 0
                && a.centerDot() == b.centerDot()
                && a.outerLines() == b.outerLines()
                && a.outerLength() == b.outerLength()
                && a.outerGap() == b.outerGap();
    }

    /**
     * A plain field copy with no range checks.
     */
    public static CrosshairProfileData of(CrosshairProfile source) {
        return new CrosshairProfileData(
                source.style(), source.color(), source.size(), source.thickness(), source.gap(),
                source.outline(), source.outlineOpacity(), source.outlineThickness(),
                source.opacity(), source.centerDot(), source.outerLines(),
                source.outerLength(), source.outerGap());
    }

    public CrosshairProfileData withStyle(CrosshairStyle style) {
        return new CrosshairProfileData(style, color, size, thickness, gap, outline, outlineOpacity,
                outlineThickness, opacity, centerDot, outerLines, outerLength, outerGap);
    }

    public CrosshairProfileData withColor(int color) {
        return new CrosshairProfileData(style, color, size, thickness, gap, outline, outlineOpacity,
                outlineThickness, opacity, centerDot, outerLines, outerLength, outerGap);
    }

    /**
     * A null style becomes CROSS and color passes through unchanged; every other numeric field is
     * clamped. For example, size 45 becomes 30, gap -2 becomes 0, and opacity 0.05 becomes 0.1.
     */
    public CrosshairProfileData sanitized() {
        return new CrosshairProfileData(
                style == null ? CrosshairStyle.CROSS : style,
                color,
                clamp(size, MIN_SIZE, MAX_SIZE),
                clamp(thickness, MIN_THICKNESS, MAX_THICKNESS),
                clamp(gap, MIN_GAP, MAX_GAP),
                outline,
                clamp(outlineOpacity, MIN_OUTLINE_OPACITY, MAX_OPACITY),
                clamp(outlineThickness, MIN_OUTLINE_THICKNESS, MAX_OUTLINE_THICKNESS),
                clamp(opacity, MIN_OPACITY, MAX_OPACITY),
                centerDot,
                outerLines,
                clamp(outerLength, MIN_OUTER_LENGTH, MAX_OUTER_LENGTH),
                clamp(outerGap, MIN_OUTER_GAP, MAX_OUTER_GAP));
    }

    private static int clamp(int value, int min, int max) {
        // Assumes min <= max, which all the constants here satisfy.
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        // Math.min and Math.max pass NaN through, so NaN is caught first and mapped to the
        // maximum; NaN opacity becomes 1.0. Infinities clamp to the bounds as usual.
        if (Float.isNaN(value)) {
            return max;
        }
        return Math.max(min, Math.min(max, value));
    }
}
