/*
 * Caches a number's display string and builds it again only when the value's key changes: integers
 * get the suffix appended, and floats are formatted with the format string in the US locale.
 */
package evo.systems.base.modules.hud;

import java.util.Locale;

/**
 * Reusable value label. Caches the formatted text and formats again only
 * when the value changes.
 */
public final class NumberLabel {
    private static final String NO_SUFFIX = "";

    private final String format;
    private final String suffix;
    /**
     * Stays false until the first call, so the first value is always formatted, even when it
     * equals the initial key.
     */
    private boolean valid;
    private long key;
    private String text = "";

    private NumberLabel(String format, String suffix) {
        this.format = format;
        this.suffix = suffix;
    }

    public static NumberLabel integer() {
        return new NumberLabel(null, NO_SUFFIX);
    }

    public static NumberLabel integer(String suffix) {
        return new NumberLabel(null, suffix);
    }

    public static NumberLabel formatted(String format) {
        return new NumberLabel(format, NO_SUFFIX);
    }

    public String of(int value) {
        if (!valid || key != value) {
            valid = true;
            key = value;
            text = value + suffix;
        }
        return text;
    }

    public String of(float value) {
        // The raw bit pattern is the key, so any bit change, including 0.0 versus −0.0, formats
        // again.
        long state = Float.floatToRawIntBits(value);
        if (!valid || key != state) {
            valid = true;
            key = state;
            text = String.format(Locale.US, format, value);
        }
        return text;
    }
}
