/*
 * Constant holder for the glyph key strings that styles and title entries pass as their icon; each
 * key is a single character.
 */
package evo.systems.client.screens.title;

/**
 * Glyph keys for the icons shown on title pills.
 */
public final class TitleIcons {
    public static final String WORLD = "b";
    public static final String NETWORK = "p";
    public static final String CLOUD = "H";
    public static final String GEAR = "F";
    public static final String CLOSE = "M";
    public static final String COMPASS = "4";
    public static final String SHIELD = "P";
    public static final String USER = "u";
    public static final String FLASK = "o";
    public static final String CUBE = "K";
    public static final String SHAPES = "s";
    public static final String CHEVRON = "A";
    public static final String BELL = "n";
    public static final String LAYERS = "E";
    public static final String HEART = "O";

    /**
     * Private constructor, so the class is never instantiated.
     */
    private TitleIcons() {
    }
}
