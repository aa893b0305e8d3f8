/*
 * Immutable bounds of a detected build, with helpers that derive the footprint's diagonal, overall
 * size and main horizontal direction from its two half extents; verticalExtent holds the vertical
 * half extent.
 */
package evo.systems.showcase;

/** Bounds of a detected structure: its center, half extents and the number of blocks counted. */
public record SubjectBounds(double centerX, double centerY, double centerZ, double halfX, double halfZ,
        double verticalExtent, int blocks) {

    /** A footprint at least this many times longer than it is wide is not squarish. */
    private static final double SQUARE_RATIO = 1.3;

    /** Distance from the center to a corner of the footprint. */
    public double horizontalExtent() {
        // Half extents 3 and 4 give 5.
        return Math.sqrt(halfX * halfX + halfZ * halfZ);
    }

    /** The larger of {@link #horizontalExtent()} and {@link #verticalExtent()}. */
    public double silhouette() {
        return Math.max(horizontalExtent(), verticalExtent);
    }

    /** A footprint square enough that it has no clear long axis. */
    public boolean squarish() {
        // Halves 3.5 and 3 pass, since 3.5 < 3.9; halves 4 and 3 fail, so that footprint gets an
        // axis along X.
        return Math.max(halfX, halfZ) < Math.min(halfX, halfZ) * SQUARE_RATIO;
    }

    /**
     * The horizontal direction of the footprint's long axis: 0 along X, π/2 along Z. For a
     * {@link #squarish()} footprint, the direction of its diagonal.
     */
    public double axisAngle() {
        // Equal halves give π/4.
        return squarish() ? Math.atan2(halfZ, halfX) : halfX >= halfZ ? 0.0 : Math.PI / 2.0;
    }

    /** Half length along {@link #axisAngle()}: the corner distance for a {@link #squarish()}
     * footprint, otherwise the longer half extent. */
    public double axisLength() {
        // Halves 3 and 3 give about 4.24.
        return squarish() ? horizontalExtent() : Math.max(halfX, halfZ);
    }

    /** The shorter half extent of the footprint. */
    public double crossLength() {
        return Math.min(halfX, halfZ);
    }
}
