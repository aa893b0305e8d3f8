/*
 * Lists the pages of the customise screen in the order they are declared, giving each one a label,
 * an icon string and a one-line description. COUNT records how many pages there are.
 */
package evo.systems.base.theme.token;

/**
 * A page of the customise screen.
 */
public enum TokenGroup {
    COLOUR   ("Colour",   "d", "Every colour role, the accent ramp and the palette generator"),
    MATERIAL ("Material", "E", "Glass, neon and everything about surface finish"),
    SHAPE    ("Shape",    "s", "Corners, outlines, shadows and elevation"),
    LAYOUT   ("Layout",   ":", "Type sizes, fonts, density and spacing"),
    MOTION   ("Motion",   "N", "How fast the interface animates"),
    BACKDROP ("Backdrop", "3", "Animated shader behind the window");

    /**
     * Computed once during class initialisation, since every call to values() allocates a new
     * array.
     */
    public static final int COUNT = values().length;

    private final String label;
    /** Icon glyph shown for the page. */
    private final String icon;
    private final String description;

    TokenGroup(String label, String icon, String description) {
        this.label = label;
        this.icon = icon;
        this.description = description;
    }

    public String label() { return this.label; }
    public String icon() { return this.icon; }
    public String description() { return this.description; }
}
