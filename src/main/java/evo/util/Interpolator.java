/*
 * Moves a value toward a target frame by frame. tick advances it by dt seconds, value reads it and
 * jumpTo sets it at once. The nested kinds differ in how they move: over a set time along easing
 * curves, over a set time in a straight line, by an exponential glide, or instantly.
 */
package evo.util;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

public abstract class Interpolator {
    protected double value;

    public abstract void tick(double target, double dt);

    public double value() {
        return value;
    }

    public void jumpTo(double target) {
        value = target;
    }

    /**
     * Runs between 0 and 1 in the given seconds, along the in curve while rising and the out curve
     * while falling. A change of direction mid-way continues from the value shown, through the new
     * curve's inverse where it has one; INSTANT or a time of zero jumps.
     */
    public static class TransitionInterpolator extends Interpolator {
        private final Supplier<Easing> in;
        private final Supplier<Easing> out;
        private final DoubleSupplier inSeconds;
        private final DoubleSupplier outSeconds;
        /** Linear progress along the current curve. */
        private double progress;
        private boolean rising;

        public TransitionInterpolator(Supplier<Easing> in, Supplier<Easing> out, DoubleSupplier inSeconds, DoubleSupplier outSeconds) {
            this.in = in;
            this.out = out;
            this.inSeconds = inSeconds;
            this.outSeconds = outSeconds;
        }

        @Override
        public void tick(double target, double dt) {
            boolean up = target > value;
            if (target == value) return;
            // While falling the out curve is run backwards, so its in/out pair is used.
            Easing curve = up ? in.get() : out.get().opposite();
            if (up != rising) {
                rising = up;
                progress = curve.hasInverse() ? curve.inverse(value) : value;
            }
            double seconds = up ? inSeconds.getAsDouble() : outSeconds.getAsDouble();
            if (curve == Easing.INSTANT || seconds <= 0) {
                jumpTo(target);
                return;
            }
            progress = up ? Math.min(1, progress + dt / seconds) : Math.max(0, progress - dt / seconds);
            // The curve's end is the target itself, so rounding never leaves a trace of zoom.
            boolean done = progress == (up ? 1 : 0);
            value = done ? target : up ? Math.min(target, curve.apply(progress)) : Math.max(target, curve.apply(progress));
        }

        @Override
        public void jumpTo(double target) {
            super.jumpTo(target);
            progress = target;
        }
    }

    /** Like TransitionInterpolator with linear curves: the given seconds in each direction. */
    public static class TimedInterpolator extends TransitionInterpolator {
        public TimedInterpolator(DoubleSupplier inSeconds, DoubleSupplier outSeconds) {
            super(() -> Easing.LINEAR, () -> Easing.LINEAR, inSeconds, outSeconds);
        }
    }

    /**
     * Glides toward the target, closing the given share of the gap every 50 ms tick: 1 jumps, 0
     * never moves.
     */
    public static class SmoothInterpolator extends Interpolator {
        private static final double TICKS_PER_SECOND = 20.0;
        private final DoubleSupplier share;

        public SmoothInterpolator(DoubleSupplier share) {
            this.share = share;
        }

        @Override
        public void tick(double target, double dt) {
            double keep = Math.pow(1.0 - Math.max(0.0, Math.min(1.0, share.getAsDouble())), dt * TICKS_PER_SECOND);
            value = target + (value - target) * keep;
        }
    }

    public static class InstantInterpolator extends Interpolator {
        @Override
        public void tick(double target, double dt) {
            jumpTo(target);
        }
    }
}
