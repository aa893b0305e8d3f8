/*
 * Lists the selectable waypoint icons, each pairing a display label with the glyph string that
 * Waypoint stores, and maps a stored glyph back to its icon.
 */
package evo.systems.waypoint;

import lombok.Getter;

/**
 * Glyph markers for waypoints.
 */
@Getter
public enum WaypointIcon {

    PIN("Pin", "x"),
    HOME("Home", "7"),
    TARGET("Target", "a"),
    CHEST("Chest", "b"),
    BLOCK("Block", "K"),
    FIGHT("Fight", "c"),
    WORLD("World", "J"),
    HEART("Heart", "O");

    public static final WaypointIcon DEFAULT = PIN;

    private final String label;
    private final String glyph;

    WaypointIcon(String label, String glyph) {
        this.label = label;
        this.glyph = glyph;
    }

    /** Resolves the stored glyph, defaulting when it is missing or unknown. */
    public static WaypointIcon byGlyph(String glyph) {
        // Matching is exact and case-sensitive; null, empty or unmatched glyphs all give PIN.
        if (glyph == null || glyph.isEmpty()) {
            return DEFAULT;
        }
        for (WaypointIcon icon : values()) {
            if (icon.glyph.equals(glyph)) {
                return icon;
            }
        }
        return DEFAULT;
    }

    public WaypointIcon next() {
        // Cycles in declaration order and wraps around, so HEART is followed by PIN.
        return values()[(ordinal() + 1) % values().length];
    }
}
