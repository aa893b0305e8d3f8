/*
 * Four corner colors of a gradient quad. of takes them column by column: top-left, bottom-left,
 * then top-right, bottom-right, so (a, b, a, b) is a vertical gradient and (a, a, b, b) a
 * horizontal one.
 */
package evo.render;

import evo.util.color.Color;

import lombok.Getter;

@Getter
public final class CornerColors {

    private final Color topLeftColor;
    private final Color bottomLeftColor;
    private final Color topRightColor;
    private final Color bottomRightColor;

    private CornerColors(Color topLeftColor, Color bottomLeftColor, Color topRightColor, Color bottomRightColor) {
        this.topLeftColor = topLeftColor;
        this.bottomLeftColor = bottomLeftColor;
        this.topRightColor = topRightColor;
        this.bottomRightColor = bottomRightColor;
    }

    public static CornerColors of(Color topLeft, Color bottomLeft, Color topRight, Color bottomRight) {
        return new CornerColors(topLeft, bottomLeft, topRight, bottomRight);
    }

    /** Scales the alpha of all four corners by the same factor. */
    public CornerColors mulAlpha(float alpha) {
        return new CornerColors(topLeftColor.mulAlpha(alpha), bottomLeftColor.mulAlpha(alpha),
                topRightColor.mulAlpha(alpha), bottomRightColor.mulAlpha(alpha));
    }
}
