/*
 * Holds one-character strings that pick glyphs from the icon font; they are drawn as text in that
 * font, and each value must match the font's mapping.
 */
package evo.systems.client.screens.menu;

/// Glyph code points of the icon font, written as strings.
public final class IconGlyphs {

    private IconGlyphs() {}

    public static final String CLOSE = "M";
    public static final String PICK = "V";

    public static final String CHECK = "S";

    public static final String CHEVRON_UP = "R";

    public static final String CHEVRON_DOWN = "Q";

    public static final String CHEVRON_RIGHT = "A";

    public static final String EYE = "r";
    public static final String PALETTE = "d";
    public static final String SPLIT = "6";
    public static final String PIN = "x";
    public static final String SWAP = "W";
    public static final String RESTORE = "G";
}
