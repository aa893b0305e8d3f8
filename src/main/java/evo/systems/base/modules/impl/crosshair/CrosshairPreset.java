/*
 * Built-in crosshair looks, each pairing a display name and a short description with a fixed
 * CrosshairProfileData. Callers list the names with displayNames, resolve a selection with
 * byDisplayName, then apply profile() as the values to use. The profiles are shared constants, and
 * a change is made by deriving a new record with the with methods.
 */
package evo.systems.base.modules.impl.crosshair;

public enum CrosshairPreset {
    /**
     * Arguments follow the record order: style, color, size, thickness, gap, outline, outline
     * opacity, outline thickness, opacity, centre dot, outer lines, outer length, outer gap. Every
     * value here lies within the ranges that sanitized() enforces.
     */
    CLASSIC("Classic", "White cross with a thin outline",
            new CrosshairProfileData(CrosshairStyle.CROSS, CrosshairProfileData.WHITE,
                    6, 2, 3, true, 1.0F, 1, 1.0F, false, false, 2, 10)),
    DOT("Dot", "Small cyan dot",
            new CrosshairProfileData(CrosshairStyle.DOT, 0xFF00FFFF,
                    4, 2, 0, true, 1.0F, 1, 1.0F, false, false, 2, 10)),
    CIRCLE("Circle", "Thin ring with a centre dot",
            new CrosshairProfileData(CrosshairStyle.CIRCLE_DOT, CrosshairProfileData.WHITE,
                    9, 1, 0, true, 0.8F, 1, 1.0F, false, false, 2, 10)),
    VALORANT("Valorant", "Cyan cross with short outer lines",
            new CrosshairProfileData(CrosshairStyle.CROSS, 0xFF00FFFF,
                    5, 2, 3, true, 0.8F, 1, 1.0F, false, true, 2, 10)),
    CS("CS", "Thin green cross with a small gap",
            new CrosshairProfileData(CrosshairStyle.CROSS, 0xFF00FF00,
                    5, 1, 2, true, 1.0F, 1, 1.0F, false, false, 2, 10)),
    SNIPER("Sniper", "Long thin cross with a centre dot",
            new CrosshairProfileData(CrosshairStyle.CROSS, 0xFFFF4040,
                    12, 1, 5, true, 1.0F, 1, 1.0F, true, false, 2, 10));

    private static final CrosshairPreset[] VALUES = values();

    private final String displayName;
    private final String description;
    private final CrosshairProfileData profile;

    CrosshairPreset(String displayName, String description, CrosshairProfileData profile) {
        this.displayName = displayName;
        this.description = description;
        this.profile = profile;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public CrosshairProfileData profile() {
        return profile;
    }

    /**
     * Case-sensitive match that returns null when nothing matches, unlike the fallback form in
     * CrosshairPixelScale, so callers must check for null.
     */
    public static CrosshairPreset byDisplayName(String name) {
        for (CrosshairPreset preset : VALUES) {
            if (preset.displayName.equals(name)) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Names come back in declaration order in a new array on each call.
     */
    public static String[] displayNames() {
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) {
            names[i] = VALUES[i].displayName;
        }
        return names;
    }
}
