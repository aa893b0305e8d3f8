/*
 * Lists the fixed crosshair color presets as pairs of label and ARGB value, with a lookup by label
 * and a label list for option widgets.
 */
package evo.systems.base.modules.impl.crosshair;

/**
 * Named crosshair color presets.
 */
public enum CrosshairColor {
    /**
     * Every value has 0xFF in its top byte, so each preset is fully opaque.
     */
    WHITE("White", 0xFFFFFFFF),
    GREEN("Green", 0xFF00FF00),
    LIME("Lime", 0xFFADFF2F),
    YELLOW("Yellow", 0xFFFFFF00),
    ORANGE("Orange", 0xFFFFA000),
    RED("Red", 0xFFFF4040),
    PINK("Pink", 0xFFFF00FF),
    CYAN("Cyan", 0xFF00FFFF);

    /**
     * Cached so lookups do not copy the array that values() returns each time.
     */
    private static final CrosshairColor[] VALUES = values();

    private final String displayName;
    private final int color;

    CrosshairColor(String displayName, int color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String displayName() {
        return this.displayName;
    }

    public int color() {
        return this.color;
    }

    /** The preset for a display name, or null when the value is not one of the presets. */
    public static CrosshairColor byDisplayName(String displayName) {
        for (CrosshairColor preset : VALUES) {
            if (preset.displayName.equals(displayName)) {
                return preset;
            }
        }
        // Returning null rather than a fallback lets callers tell a custom color apart from a
        // preset.
        return null;
    }

    /** Display names in declaration order, for option widgets. */
    public static String[] displayNames() {
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            names[i] = VALUES[i].displayName;
        }
        return names;
    }
}
