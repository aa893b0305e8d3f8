package evo.systems.base.font;

/**
 * Supplies the ARGB tint of a glyph by its position along the line.
 */
@FunctionalInterface
public interface ColorProvider {

    /**
     * @param progress the glyph's position along the line
     * @return the ARGB tint to draw the glyph with
     */
    int colorAt(float progress);
}
