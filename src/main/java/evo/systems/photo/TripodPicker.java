/*
 * Finds the tripod under the crosshair. It turns the look direction into a segment of length
 * reach, clips that segment against each station's box, and keeps the closest entry point.
 */
package evo.systems.photo;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hit detection for tripods against the crosshair.
 *
 * <p>Picking is a ray against a single box spanning the station.
 */
public final class TripodPicker {
    /**
     * The box is 0.56 blocks wide on x and z, centred on the anchor block's centre.
     */
    private static final double HALF_WIDTH = 0.28;
    /**
     * Extends the box this far above the head joint, so the camera body above the pivot can be
     * hit.
     */
    private static final double TOP_MARGIN = 0.12;

    private TripodPicker() {}

    /** Axis aligned box of the whole station, tripod feet and camera head. */
    public static AABB boundsOf(Tripod tripod) {
        double x = tripod.baseX();
        double y = tripod.baseY();
        double z = tripod.baseZ();
        // The box runs from the base up to 1.3125 + 0.12 = 1.4325 blocks above it.
        return new AABB(
            x - HALF_WIDTH, y, z - HALF_WIDTH,
            x + HALF_WIDTH, y + Tripod.HEAD_HEIGHT + TOP_MARGIN, z + HALF_WIDTH
        );
    }

    /**
     * Nearest tripod whose box the ray crosses within reach, or {@code null}.
     *
     * @param from   ray origin, usually the eye position
     * @param look   unit look direction
     * @param reach  how far the ray extends, the interact distance
     */
    public static Tripod pick(Iterable<Tripod> tripods, Vec3 from, Vec3 look, double reach) {
        Tripod best = null;
        double bestDistance = Double.MAX_VALUE;
        // This end point is reach blocks from the origin only when look has unit length.
        Vec3 to = from.add(
            look.x * reach,
            look.y * reach,
            look.z * reach
        );
        for (Tripod tripod : tripods) {
            Vec3 hit = boundsOf(tripod).clip(from, to).orElse(null);
            if (hit == null) {
                continue;
            }
            // Squared distances are enough to compare hits, and the strict < keeps the first
            // tripod seen when two hits tie. An empty collection returns null.
            double distance = hit.distanceToSqr(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = tripod;
            }
        }
        return best;
    }
}
