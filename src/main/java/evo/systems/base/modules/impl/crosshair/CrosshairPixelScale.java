/*
 * Maps a chosen scale to how many screen pixels each crosshair pixel covers, and converts between
 * entries and the display names shown in a selector. Fixed entries return their own count, while
 * AUTO derives it from the screen height.
 */
package evo.systems.base.modules.impl.crosshair;

public enum CrosshairPixelScale {
    AUTO("Auto", "Follows your screen height: 720p is 1x, 1080p and 1440p are 2x, 4K is 3x", 0),
    X1("1x", "One screen pixel per crosshair pixel", 1),
    X2("2x", "Two screen pixels per crosshair pixel", 2),
    X3("3x", "Three screen pixels per crosshair pixel", 3),
    X4("4x", "Four screen pixels per crosshair pixel", 4);

    /**
     * Cached once, so lookups and name listing do not copy values() on every call.
     */
    private static final CrosshairPixelScale[] VALUES = values();
    private static final float AUTO_REFERENCE_HEIGHT = 720.0F;
    private static final int MIN_PIXELS = 1;

    private final String displayName;
    private final String description;
    private final int fixedPixels;

    CrosshairPixelScale(String displayName, String description, int fixedPixels) {
        this.displayName = displayName;
        this.description = description;
        this.fixedPixels = fixedPixels;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /**
     * The AUTO entry's stored count of 0 is never returned, because AUTO always takes the computed
     * branch.
     */
    public int pixels(int screenHeight) {
        if (this != AUTO) {
            return fixedPixels;
        }
        // Rounds height / 720 and keeps at least 1: 1080 gives 1.5, which rounds to 2; 2160 gives
        // 3; 300 gives 0.42, which rounds to 0 and is raised to 1.
        return Math.max(MIN_PIXELS, Math.round(screenHeight / AUTO_REFERENCE_HEIGHT));
    }

    /**
     * Case-sensitive exact match; a null or unknown name returns the fallback.
     */
    public static CrosshairPixelScale byDisplayName(String name, CrosshairPixelScale fallback) {
        for (CrosshairPixelScale scale : VALUES) {
            if (scale.displayName.equals(name)) {
                return scale;
            }
        }
        return fallback;
    }

    public static String[] displayNames() {
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            names[i] = VALUES[i].displayName;
        }
        return names;
    }
}
