/*
 * Defines five camera paths, each a locate method that maps smoothed progress t from 0 to 1 onto a
 * camera position and look target within a fitted ShotGeometry. Orbit, spiral and crane share
 * place, which sets the camera on the ring around the focus. Flyover and fly-along compute
 * straight runs themselves and keep at least the overfly clearance above the subject top. pickFor
 * chooses a style from the subject's proportions, and byLabel chooses one from text.
 */
package evo.systems.showcase;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import net.minecraft.util.Mth;

/**
 * The fixed camera styles a showcase pass can play. Every style keeps the subject centre as
 * the look target, except the tracking shot, which looks ahead along the subject's axis:
 * they differ only in how the camera travels.
 */
@Getter
@RequiredArgsConstructor
public enum ShotStyle {

    ORBIT("Orbit", 1.15D, false) {
        @Override
        void locate(final ShotGeometry geo, final double t, final CameraFrame frame) {
            final double incline = geo.elevationAt(t);
            // The reach swells from 1 to 1.1 at mid-flight and back while the angle makes one full
            // turn. At t 0.5 the camera is halfway round with reach 1.1.
            final double breathe = 1.0D + ORBIT_SWELL * Math.sin(Math.PI * t);
            place(geo, geo.startAngle() + TAU * t, incline, breathe, frame);
        }
    },

    SPIRAL("Spiral", 1.50D, false) {
        @Override
        void locate(final ShotGeometry geo, final double t, final CameraFrame frame) {
            final double incline = geo.elevationAt(t);
            // Reach shrinks from 1.45 to 0.92 of the distance over 1.75 turns, so the camera
            // closes in as it circles.
            final double radius = Mth.lerp(t, SPIRAL_START_SCALE, SPIRAL_END_SCALE);
            final double angle = geo.startAngle() + TAU * SPIRAL_TURNS * t;
            place(geo, angle, incline, radius, frame);
        }
    },

    CRANE("Crane", 1.35D, false) {
        @Override
        void locate(final ShotGeometry geo, final double t, final CameraFrame frame) {
            // Squaring t keeps the tilt low early and steepens it late, while the square root
            // pushes the reach out early. At t 0.25 the tilt is 6.25 percent of the way from 0.35
            // times the low elevation to the high one, and the reach is 1.075.
            final double incline = Mth.lerp(t * t, geo.lowElevation() * CRANE_START_TILT,
                    geo.highElevation());
            final double radius = Mth.lerp(Math.sqrt(t), CRANE_START_SCALE,
                    CRANE_END_SCALE);
            final double angle = geo.startAngle() + CRANE_DRIFT * t;
            place(geo, angle, incline, radius, frame);
        }
    },

    FLYOVER("Flyover", 1.45D, false) {
        @Override
        void locate(final ShotGeometry geo, final double t, final CameraFrame frame) {
            final double incline = geo.highElevation();
            final double ring = geo.radiusAt(incline, 1.0D);
            final double heading = geo.startAngle();
            final double ahead = Math.cos(heading);
            final double across = Math.sin(heading);
            final double along = ring * FLYOVER_SPAN * (1.0D - 2.0D * t);
            final double side = ring * FLYOVER_OFFSET;
            final double x = geo.centerX() + ahead * along - across * side;
            final double z = geo.centerZ() + across * along + ahead * side;
            // Taking the larger value keeps the camera at least 5 above the subject top even when
            // the ring height is lower.
            final double y = Math.max(geo.heightAt(incline, 1.0D),
                    geo.ceiling(OVERFLY_CLEARANCE));
            frame.setPosition(x, y, z);
            frame.setTarget(geo.centerX(), geo.focusY(), geo.centerZ());
        }
    },

    DOLLY("Fly Along", 0.80D, true) {
        @Override
        public double framingExtent(final SubjectBounds subject) {
            return Math.max(subject.crossLength(), subject.verticalExtent());
        }

        @Override
        public double clearanceExtent(final SubjectBounds subject) {
            return subject.crossLength();
        }

        @Override
        void locate(final ShotGeometry geo, final double t, final CameraFrame frame) {
            final double incline = geo.elevationAt(t);
            final double heading = geo.axisAngle();
            final double ahead = Math.cos(heading);
            final double across = Math.sin(heading);
            // The run reaches past each end of the axis by 0.7 of the distance, and along sweeps
            // it linearly from -halfRun to +halfRun.
            final double halfRun = geo.axisLength() + geo.distance() * DOLLY_RUNWAY;
            final double along = Mth.lerp(t, -halfRun, halfRun);
            final double side = geo.radiusAt(incline, DOLLY_SIDE);
            final double x = geo.centerX() + ahead * along - across * side;
            final double z = geo.centerZ() + across * along + ahead * side;
            final double y = Math.max(geo.heightAt(incline, 1.0D),
                    geo.ceiling(OVERFLY_CLEARANCE));
            frame.setPosition(x, y, z);
            // The target sits at 0.55 of the camera's position along the axis. At -10 it is at
            // -5.5, leading the camera in its direction of travel; at +10 it is at 5.5, trailing
            // behind toward the centre.
            final double aheadOfAxis = along * DOLLY_LOOK_AHEAD;
            frame.setTarget(geo.centerX() + ahead * aheadOfAxis, geo.focusY(),
                    geo.centerZ() + across * aheadOfAxis);
        }
    };

    private static final double TAU = 6.283185307179586D;
    private static final double ORBIT_SWELL = 0.1D;
    private static final double SPIRAL_TURNS = 1.75D;
    private static final double SPIRAL_START_SCALE = 1.45D;
    private static final double SPIRAL_END_SCALE = 0.92D;
    private static final double CRANE_DRIFT = Math.toRadians(28.0D);
    private static final double CRANE_START_TILT = 0.35D;
    private static final double CRANE_START_SCALE = 0.85D;
    private static final double CRANE_END_SCALE = 1.3D;
    private static final double FLYOVER_SPAN = 1.4D;
    private static final double FLYOVER_OFFSET = 0.45D;
    private static final double DOLLY_RUNWAY = 0.7D;
    private static final double DOLLY_SIDE = 0.75D;
    private static final double DOLLY_LOOK_AHEAD = 0.55D;
    private static final double OVERFLY_CLEARANCE = 5.0D;
    private static final double TALL_RATIO = 1.1D;
    private static final double LONG_RATIO = 2.2D;
    private static final double WIDE_EXTENT = 26.0D;

    /** The display label, also matched by {@link #byLabel}. */
    private final String label;

    /** The style's reach factor. */
    private final double reachFactor;

    /** Whether the style tracks along the subject's axis. */
    private final boolean followsAxis;

    abstract void locate(ShotGeometry geo, double t, CameraFrame frame);

    /** The subject extent used to frame the shot. */
    public double framingExtent(final SubjectBounds subject) {
        return subject.silhouette();
    }

    /** The subject extent the shot must keep clear of. */
    public double clearanceExtent(final SubjectBounds subject) {
        return subject.horizontalExtent();
    }

    /** Places the frame on the reach-scaled ring at a given bank angle, always facing the subject. */
    static void place(final ShotGeometry geo, final double ringAngle, final double elevation,
                      final double reachScale, final CameraFrame frame) {
        final double ring = geo.radiusAt(elevation, reachScale);
        frame.setPosition(geo.centerX() + Math.cos(ringAngle) * ring,
                geo.heightAt(elevation, reachScale),
                geo.centerZ() + Math.sin(ringAngle) * ring);
        frame.setTarget(geo.centerX(), geo.focusY(), geo.centerZ());
    }

    /**
     * The style that best suits the subject's measured shape: an elongated subject is tracked
     * along its axis, a tall one rises in a spiral, a wide one takes a sweeping flyover, and
     * anything else gets a plain orbit.
     */
    public static ShotStyle pickFor(final SubjectBounds subject) {
        // The checks run in this order, so a subject that is both long and tall gets the dolly.
        // Axis 50 against cross 20 passes, since 50 > 44. Failing that, height 30 against
        // horizontal 25 passes for the spiral, since 30 > 27.5. A horizontal extent above 26 takes
        // the flyover.
        if (subject.axisLength() > subject.crossLength() * LONG_RATIO) return DOLLY;
        if (subject.verticalExtent() > subject.horizontalExtent() * TALL_RATIO) return SPIRAL;
        if (subject.horizontalExtent() > WIDE_EXTENT) return FLYOVER;
        return ORBIT;
    }

    /** The style whose label matches, or the fallback when the label is unknown. */
    public static ShotStyle byLabel(final String label, final ShotStyle fallback) {
        for (final ShotStyle style : values()) {
            // Matching ignores case but compares the label, not the constant name, so "fly along"
            // finds DOLLY while "dolly" returns the fallback. A null label matches nothing.
            if (style.label.equalsIgnoreCase(label)) return style;
        }
        return fallback;
    }
}
