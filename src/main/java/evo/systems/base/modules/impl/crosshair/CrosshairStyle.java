/*
 * Lists the crosshair shapes, each with a display name, a description and flags saying which parts
 * and options the shape uses. Lookups go by display name or by constant name, the second serving
 * EVO2> share codes. Both scan a cached values array and return the given fallback on a miss.
 */
package evo.systems.base.modules.impl.crosshair;

public enum CrosshairStyle {
    /**
     * Constructor flags in order: lines, topLine, ring, optionalCenterDot.
     */
    CROSS("Cross", "Four lines around the aim point", true, true, false, true),
    T_SHAPE("T-Shape", "A cross without the top line, keeps the target clear", true, false, false, true),
    DOT("Dot", "A single dot, the most minimal choice", false, false, false, false),
    CIRCLE("Circle", "A ring around the aim point", false, false, true, true),
    /**
     * Its center dot is always drawn, so optionalCenterDot is false while alwaysHasCenterDot
     * returns true.
     */
    CIRCLE_DOT("Circle Dot", "A ring with a dot in the middle", false, false, true, false),
    CHEVRON("Chevron", "An upward chevron with its tip on the aim point", false, false, false, true);

    // values() allocates a fresh array per call
    private static final CrosshairStyle[] VALUES = values();

    private final String displayName;
    private final String description;
    private final boolean lines;
    private final boolean topLine;
    private final boolean ring;
    private final boolean optionalCenterDot;

    CrosshairStyle(String displayName, String description, boolean lines, boolean topLine,
                   boolean ring, boolean optionalCenterDot) {
        this.displayName = displayName;
        this.description = description;
        this.lines = lines;
        this.topLine = topLine;
        this.ring = ring;
        this.optionalCenterDot = optionalCenterDot;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /** Whether the style is drawn from lines around the aim point. */
    public boolean hasLines() {
        return lines;
    }

    /** Whether a lines style draws a line above the aim point. */
    public boolean hasTopLine() {
        return topLine;
    }

    /** Whether the style draws a ring. */
    public boolean hasRing() {
        return ring;
    }

    /** Whether the center dot is an optional toggle for this style. */
    public boolean allowsCenterDot() {
        return optionalCenterDot;
    }

    /** Only circle-dot draws its center dot unconditionally. */
    public boolean alwaysHasCenterDot() {
        return this == CIRCLE_DOT;
    }

    /**
     * Tied to the lines flag, so only CROSS and T_SHAPE use the gap.
     */
    public boolean usesGap() {
        return lines;
    }

    /** Every style except the plain dot uses the thickness setting. */
    public boolean usesThickness() {
        return this != DOT;
    }

    /**
     * Exact, case-sensitive match; a null or unknown name returns fallback.
     */
    public static CrosshairStyle byDisplayName(String name, CrosshairStyle fallback) {
        for (CrosshairStyle style : VALUES) {
            if (style.displayName.equals(name)) return style;
        }
        return fallback;
    }

    /** Lookup for the compact {@code EVO2>} share codes, which store the enum name instead. */
    public static CrosshairStyle byName(String name, CrosshairStyle fallback) {
        // Case-sensitive match against name(). Renaming a constant makes older codes using it
        // decode as empty, because decodeCurrent passes a null fallback.
        for (CrosshairStyle style : VALUES) {
            if (style.name().equals(name)) return style;
        }
        return fallback;
    }

    public static String[] displayNames() {
        // Follows declaration order, so index i matches VALUES[i] and that constant's ordinal.
        String[] names = new String[VALUES.length];
        for (int i = 0; i < VALUES.length; i++) names[i] = VALUES[i].displayName;
        return names;
    }
}
