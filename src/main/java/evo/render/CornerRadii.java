/*
 * Holds the four corner radii of a rounded shape, clockwise from the top-left corner. The factory
 * methods build the common shapes: all corners equal, or only the corners along one side rounded
 * and the other two square.
 */
package evo.render;

public record CornerRadii(float topLeftRadius, float topRightRadius, float bottomRightRadius, float bottomLeftRadius) {

    public static final CornerRadii ZERO = new CornerRadii(0f, 0f, 0f, 0f);

    public static CornerRadii all(float radius) {
        return new CornerRadii(radius, radius, radius, radius);
    }

    public static CornerRadii top(float topLeft, float topRight) {
        return new CornerRadii(topLeft, topRight, 0f, 0f);
    }

    public static CornerRadii bottom(float bottomLeft, float bottomRight) {
        return new CornerRadii(0f, 0f, bottomRight, bottomLeft);
    }

    public static CornerRadii left(float topLeft, float bottomLeft) {
        return new CornerRadii(topLeft, 0f, 0f, bottomLeft);
    }

    public static CornerRadii right(float topRight, float bottomRight) {
        return new CornerRadii(0f, topRight, bottomRight, 0f);
    }
}
