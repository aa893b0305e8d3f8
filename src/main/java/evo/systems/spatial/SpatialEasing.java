/*
 * Holds a stateless sine ease-in-out helper and cannot be instantiated.
 */
package evo.systems.spatial;

/** Small shared easing helpers. */
public final class SpatialEasing {
    private SpatialEasing() {
    }

    /** Applies smooth acceleration and deceleration to a linear progress value. */
    public static float easeInOutSine(float t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1.
        return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
    }
}
