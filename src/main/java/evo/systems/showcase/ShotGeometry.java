/*
 * Turns a bank angle and a reach factor into a point on a sphere around the focus, with radius
 * distance times reach. It also gives the lowest height a camera may use above the framed subject.
 */
package evo.systems.showcase;

import net.minecraft.util.Mth;

/** The fitted circle every shot waypoint is traced against. */
public record ShotGeometry(double centerX, double centerZ, double focusY, double distance,
                           double lowElevation, double highElevation, double startAngle,
                           double axisAngle, double axisLength, double verticalExtent,
                           double heightOffset) {

    /** The bank angle, level-to-top, at a 0..1 progress through the flight. */
    public double elevationAt(final double progress) {
        return Mth.lerp(progress, lowElevation, highElevation);
    }

    /** The ring radius at a bank angle, scaled by the given reach factor. */
    public double radiusAt(final double elevation, final double reachFactor) {
        // With distance 20 and reach 1, elevation 0 gives radius 20 and height focusY. At 30
        // degrees the radius drops to about 17.3, while heightAt rises by 10.
        return distance * reachFactor * Math.cos(elevation);
    }

    /** The camera height at a bank angle and reach, raised above the focus. */
    public double heightAt(final double elevation, final double reachFactor) {
        return focusY + distance * reachFactor * Math.sin(elevation);
    }

    /** The lowest level a camera may hover — the framed mass's top plus clearance. */
    public double ceiling(final double clearance) {
        return focusY + verticalExtent + clearance;
    }
}
