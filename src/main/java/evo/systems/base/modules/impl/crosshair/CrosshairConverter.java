/*
 * Migrates crosshair settings from the legacy layout in two steps. A factory first fills an
 * instance from either a flat JSON module config or a pipe-delimited share code, starting from
 * legacy defaults for anything absent. toProfile then maps those fields onto a
 * CrosshairProfileData: values still on their legacy default become fixed current pixel sizes, and
 * customized values are scaled by the caller's factor and rounded. cooldown, targetHighlight and
 * targetColor expose the legacy options that the profile does not carry.
 */
package evo.systems.base.modules.impl.crosshair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Converts legacy crosshair configurations into the current {@link CrosshairProfileData} model,
 * and parses the legacy pipe-delimited share-code format.
 */
public final class CrosshairConverter {
    /** Key present in current-format configs. */
    public static final String STYLE_KEY = "Style";

    /** Key whose presence, without {@link #STYLE_KEY}, marks a legacy config. */
    public static final String MARKER_KEY = "Show Inner Lines";

    private static final String KEY_COLOR = "Color";
    private static final String KEY_OUTLINE = "Outlines";
    private static final String KEY_OUTLINE_OPACITY = "Outline Opacity";
    private static final String KEY_OUTLINE_THICKNESS = "Outline Thickness";
    private static final String KEY_DOT = "Center Dot";
    private static final String KEY_DOT_OPACITY = "Dot Opacity";
    private static final String KEY_DOT_THICKNESS = "Dot Thickness";
    private static final String KEY_INNER_OPACITY = "Inner Opacity";
    private static final String KEY_INNER_LENGTH = "Inner Length";
    private static final String KEY_INNER_THICKNESS = "Inner Thickness";
    private static final String KEY_INNER_OFFSET = "Inner Offset";
    private static final String KEY_INNER_DYNAMIC = "Inner Dynamic Gap";
    private static final String KEY_OUTER = "Show Outer Lines";
    private static final String KEY_OUTER_LENGTH = "Outer Length";
    private static final String KEY_OUTER_OFFSET = "Outer Offset";
    private static final String KEY_OUTER_DYNAMIC = "Outer Dynamic Gap";
    private static final String KEY_TARGET = "Color on hover";
    private static final String KEY_TARGET_COLOR = "Hover color";

    /** Separator of the legacy share-code format (a pipe delimits the sections). */
    private static final String CODE_SECTION_SEPARATOR = "\\|";
    /** Separator of the legacy section key from its value list. */
    private static final String CODE_KEY_SEPARATOR = ":";
    /** Separator of the legacy value list within one section. */
    private static final String CODE_VALUE_SEPARATOR = ",";
    /** Legacy boolean value on. */
    private static final String CODE_TRUE = "1";

    /**
     * These are the single-letter section keys of the legacy share code: color, outline, dot,
     * inner lines and outer lines.
     */
    private static final String CODE_COLOR = "C";
    private static final String CODE_OUTLINE = "O";
    private static final String CODE_DOT = "D";
    private static final String CODE_INNER = "I";
    private static final String CODE_OUTER = "U";

    /** Radix of the legacy "rrggbbaa" color hex. */
    private static final int HEX_RADIX = 16;
    /** Legacy colors are packed red-first ("rrggbbaa"), so each channel sits eight bits lower. */
    private static final int RGBA_RED_SHIFT = 24;
    private static final int RGBA_GREEN_SHIFT = 16;
    private static final int RGBA_BLUE_SHIFT = 8;
    private static final int CHANNEL_MASK = 0xFF;
    /** Alpha applied to every converted color. */
    private static final int OPAQUE_ALPHA = 0xFF000000;
    /** The current ARGB packing keeps red just below the alpha channel. */
    private static final int ARGB_RED_SHIFT = 16;
    private static final int ARGB_GREEN_SHIFT = 8;

    /** Legacy module defaults. */
    private static final int OLD_COLOR = 0xFF00FF00;
    private static final float OLD_OUTLINE_OPACITY = 0.5f;
    private static final float OLD_OUTLINE_THICKNESS = 1.0f;
    private static final float OLD_DOT_OPACITY = 1.0f;
    private static final float OLD_DOT_THICKNESS = 2.0f;
    private static final float OLD_INNER_OPACITY = 1.0f;
    private static final float OLD_INNER_LENGTH = 6.0f;
    private static final float OLD_INNER_THICKNESS = 2.0f;
    private static final float OLD_INNER_OFFSET = 3.0f;
    private static final float OLD_OUTER_LENGTH = 2.0f;
    private static final float OLD_OUTER_OFFSET = 10.0f;
    private static final int OLD_TARGET_COLOR = 0xFFFF4040;

    /** Tolerance for float comparisons against legacy defaults. */
    private static final float DEFAULT_MATCH_EPSILON = 0.001f;

    /**
     * Instance fields start at the legacy defaults. Either factory therefore leaves an absent
     * option on its default, and toProfile can recognize it as such.
     */
    private int color = OLD_COLOR;
    private boolean outline = true;
    private float outlineOpacity = OLD_OUTLINE_OPACITY;
    private float outlineThickness = OLD_OUTLINE_THICKNESS;
    private boolean dot;
    private float dotOpacity = OLD_DOT_OPACITY;
    private float dotThickness = OLD_DOT_THICKNESS;
    private boolean inner = true;
    private float innerOpacity = OLD_INNER_OPACITY;
    private float innerLength = OLD_INNER_LENGTH;
    private float innerThickness = OLD_INNER_THICKNESS;
    private float innerOffset = OLD_INNER_OFFSET;
    private boolean innerDynamic;
    private boolean outer;
    private float outerLength = OLD_OUTER_LENGTH;
    private float outerOffset = OLD_OUTER_OFFSET;
    private boolean outerDynamic;
    private boolean targetHighlight;
    private int targetColor = OLD_TARGET_COLOR;

    private CrosshairConverter() {
    }

    /** True when a module config is a legacy crosshair config rather than the current format. */
    public static boolean isLegacyConfig(JsonObject json) {
        // A config counts as legacy only when it has the inner-lines key and lacks the style key,
        // and a null config never does.
        return json != null && json.has(MARKER_KEY) && !json.has(STYLE_KEY);
    }

    /** Reads the flat key/value store of a legacy module config. */
    public static CrosshairConverter fromConfig(JsonObject json) {
        CrosshairConverter converter = new CrosshairConverter();
        converter.color = intValue(json, KEY_COLOR, converter.color);
        converter.outline = boolValue(json, KEY_OUTLINE, converter.outline);
        converter.outlineOpacity = floatValue(json, KEY_OUTLINE_OPACITY, converter.outlineOpacity);
        converter.outlineThickness = floatValue(json, KEY_OUTLINE_THICKNESS, converter.outlineThickness);
        converter.dot = boolValue(json, KEY_DOT, converter.dot);
        converter.dotOpacity = floatValue(json, KEY_DOT_OPACITY, converter.dotOpacity);
        converter.dotThickness = floatValue(json, KEY_DOT_THICKNESS, converter.dotThickness);
        // The legacy inner-lines toggle is read from the marker key itself.
        converter.inner = boolValue(json, MARKER_KEY, converter.inner);
        converter.innerOpacity = floatValue(json, KEY_INNER_OPACITY, converter.innerOpacity);
        converter.innerLength = floatValue(json, KEY_INNER_LENGTH, converter.innerLength);
        converter.innerThickness = floatValue(json, KEY_INNER_THICKNESS, converter.innerThickness);
        converter.innerOffset = floatValue(json, KEY_INNER_OFFSET, converter.innerOffset);
        converter.innerDynamic = boolValue(json, KEY_INNER_DYNAMIC, converter.innerDynamic);
        converter.outer = boolValue(json, KEY_OUTER, converter.outer);
        converter.outerLength = floatValue(json, KEY_OUTER_LENGTH, converter.outerLength);
        converter.outerOffset = floatValue(json, KEY_OUTER_OFFSET, converter.outerOffset);
        converter.outerDynamic = boolValue(json, KEY_OUTER_DYNAMIC, converter.outerDynamic);
        converter.targetHighlight = boolValue(json, KEY_TARGET, converter.targetHighlight);
        converter.targetColor = intValue(json, KEY_TARGET_COLOR, converter.targetColor);
        return converter;
    }

    /** Reads a legacy pipe-delimited share code; throws when no known section is present. */
    public static CrosshairConverter fromShareCode(String code) {
        CrosshairConverter converter = new CrosshairConverter();
        boolean matched = false;
        // Sections look like key:value,value and are split on the pipe. split takes a regular
        // expression, which is why the separator constant escapes the pipe.
        for (String section : code.split(CODE_SECTION_SEPARATOR)) {
            // A limit of 2 keeps any later colons inside the value list, and a section with no
            // colon is skipped.
            String[] parts = section.split(CODE_KEY_SEPARATOR, 2);
            if (parts.length < 2) {
                continue;
            }
            String[] values = parts[1].split(CODE_VALUE_SEPARATOR);
            switch (parts[0]) {
                case CODE_COLOR -> {
                    // Only the first value of the color section is read, as an rrggbbaa hex
                    // string.
                    converter.color = rgbaToArgb(values[0]);
                    matched = true;
                }
                case CODE_OUTLINE -> {
                    converter.outline = CODE_TRUE.equals(values[0]);
                    converter.outlineOpacity = floatAt(values, 1, converter.outlineOpacity);
                    converter.outlineThickness = floatAt(values, 2, converter.outlineThickness);
                    matched = true;
                }
                case CODE_DOT -> {
                    converter.dot = CODE_TRUE.equals(values[0]);
                    converter.dotOpacity = floatAt(values, 1, converter.dotOpacity);
                    converter.dotThickness = floatAt(values, 2, converter.dotThickness);
                    matched = true;
                }
                case CODE_INNER -> {
                    // Inner values come in the order thickness, length, offset, opacity, dynamic,
                    // which differs from the config keys. Example: I:1,3,8,4,0.8,1 gives lines on,
                    // thickness 3, length 8, offset 4, opacity 0.8 and dynamic gap on.
                    converter.inner = CODE_TRUE.equals(values[0]);
                    converter.innerThickness = floatAt(values, 1, converter.innerThickness);
                    converter.innerLength = floatAt(values, 2, converter.innerLength);
                    converter.innerOffset = floatAt(values, 3, converter.innerOffset);
                    converter.innerOpacity = floatAt(values, 4, converter.innerOpacity);
                    converter.innerDynamic = values.length > 5 && CODE_TRUE.equals(values[5]);
                    matched = true;
                }
                case CODE_OUTER -> {
                    converter.outer = CODE_TRUE.equals(values[0]);
                    // The outer section reads only indexes 0, 2, 3 and 5, so entries at indexes 1
                    // and 4 are ignored.
                    converter.outerLength = floatAt(values, 2, converter.outerLength);
                    converter.outerOffset = floatAt(values, 3, converter.outerOffset);
                    converter.outerDynamic = values.length > 5 && CODE_TRUE.equals(values[5]);
                    matched = true;
                }
                default -> {
                    // Unknown sections are ignored.
                }
            }
        }
        // A code with no recognized section fails here, so text that merely contains pipes or
        // colons is not taken as a legacy code. Malformed numbers or hex throw
        // NumberFormatException earlier, which also extends IllegalArgumentException.
        if (!matched) {
            throw new IllegalArgumentException("no legacy crosshair sections");
        }
        return converter;
    }

    /**
     * Maps the legacy values to a profile. Values off their legacy default are multiplied by the
     * given factor and rounded to whole pixels.
     */
    public CrosshairProfileData toProfile(float referenceScale) {
        // Example: a legacy outline thickness of 1 sits on its default and becomes 1px, while a
        // thickness of 1.5 at scale 2 becomes round(3.0) = 3px.
        int outlineThicknessPx = convert(this.outlineThickness, OLD_OUTLINE_THICKNESS, 1, referenceScale);
        // The legacy default outline opacity maps to full opacity.
        float outlineAlpha = matches(this.outlineOpacity, OLD_OUTLINE_OPACITY) ? 1.0F : this.outlineOpacity;
        CrosshairProfileData data;
        // The branch follows which legacy element was visible. Inner lines map to the Cross style,
        // a dot alone maps to the Dot style, and neither maps to the classic preset. In the dot
        // branch the dot thickness fills the slot that inner length fills for Cross: the default 2
        // gives 4, and 3 at scale 2 gives 6. The dot's own opacity takes the place of inner
        // opacity, and the remaining slots get fixed values.
        if (this.inner) {
            data = new CrosshairProfileData(
                    CrosshairStyle.CROSS,
                    this.color,
                    convert(this.innerLength, OLD_INNER_LENGTH, 6, referenceScale),
                    convert(this.innerThickness, OLD_INNER_THICKNESS, 2, referenceScale),
                    convert(this.innerOffset, OLD_INNER_OFFSET, 3, referenceScale),
                    this.outline,
                    outlineAlpha,
                    outlineThicknessPx,
                    this.innerOpacity,
                    this.dot,
                    this.outer,
                    convert(this.outerLength, OLD_OUTER_LENGTH, 2, referenceScale),
                    convert(this.outerOffset, OLD_OUTER_OFFSET, 10, referenceScale));
        } else if (this.dot) {
            // A dot-only legacy crosshair becomes the Dot style sized by the legacy dot thickness.
            data = new CrosshairProfileData(
                    CrosshairStyle.DOT,
                    this.color,
                    convert(this.dotThickness, OLD_DOT_THICKNESS, 4, referenceScale),
                    2,
                    3,
                    this.outline,
                    outlineAlpha,
                    outlineThicknessPx,
                    this.dotOpacity,
                    false,
                    false,
                    2,
                    10);
        } else {
            // With neither inner lines nor a dot, only the legacy color carries over, and every
            // other legacy value is dropped.
            data = CrosshairPreset.CLASSIC.profile().withColor(this.color);
        }
        // sanitized is applied to the result of every branch, including the scaled values.
        return data.sanitized();
    }

    /** The attack-cooldown indicator the legacy dynamic-gap options map to. */
    public CooldownIndicatorStyle cooldown() {
        // Either dynamic-gap option, inner or outer, selects Spread; otherwise the Bar indicator
        // is used.
        return (this.innerDynamic || this.outerDynamic) ? CooldownIndicatorStyle.SPREAD : CooldownIndicatorStyle.BAR;
    }

    /** Whether the legacy "Color on hover" feature was enabled. */
    public boolean targetHighlight() {
        return this.targetHighlight;
    }

    /** The legacy hover color, ARGB. */
    public int targetColor() {
        return this.targetColor;
    }

    /** Converts a legacy value to rounded pixels, returning the fallback when it sits on its default. */
    private static int convert(float legacy, float reference, int fallback, float scale) {
        // The value is compared with the legacy default, not the current one. A user who kept
        // exactly the old default therefore gets the current default rather than a scaled copy.
        if (matches(legacy, reference)) {
            return fallback;
        }
        // Math.round rounds halves up, so 1.25 at scale 2 gives 3, and a legacy 0 gives 0 at any
        // scale.
        return Math.round(legacy * scale);
    }

    /** True when an imported legacy value sits on its default within tolerance. */
    private static boolean matches(float value, float reference) {
        // Values strictly less than 0.001 apart count as equal. So 0.5004 matches the 0.5
        // outline-opacity default, but 0.502 does not.
        return Math.abs(value - reference) < DEFAULT_MATCH_EPSILON;
    }

    /** Legacy share-code colors are packed red-first ("rrggbbaa"); the current model is ARGB. */
    static int rgbaToArgb(String hex) {
        // The hex is parsed as a long because eight hex digits can exceed the int range. Example:
        // "ff804020" gives red 0xFF, green 0x80 and blue 0x40, and its alpha 0x20 is discarded,
        // producing 0xFFFF8040.
        long rgba = Long.parseLong(hex, HEX_RADIX);
        int red = (int) ((rgba >> RGBA_RED_SHIFT) & CHANNEL_MASK);
        int green = (int) ((rgba >> RGBA_GREEN_SHIFT) & CHANNEL_MASK);
        int blue = (int) ((rgba >> RGBA_BLUE_SHIFT) & CHANNEL_MASK);
        return OPAQUE_ALPHA | (red << ARGB_RED_SHIFT) | (green << ARGB_GREEN_SHIFT) | blue;
    }

    private static float floatAt(String[] values, int index, float fallback) {
        // An index past the end keeps the existing value, while a present but non-numeric entry
        // throws NumberFormatException.
        return values.length > index ? Float.parseFloat(values[index]) : fallback;
    }

    private static boolean boolValue(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        // A missing key and an explicit JSON null both keep the fallback, which is the legacy
        // default the instance already holds; the float and int readers below follow the same
        // rule.
        return element != null && !element.isJsonNull() ? element.getAsBoolean() : fallback;
    }

    private static float floatValue(JsonObject json, String key, float fallback) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsFloat() : fallback;
    }

    private static int intValue(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        return element != null && !element.isJsonNull() ? element.getAsInt() : fallback;
    }
}
