/*
 * One zoom level as a field-of-view divisor: a transition between no zoom and the initial zoom,
 * times perStep to the power of the wheel steps, the steps capped at maxSteps. The transition and
 * the wheel part each move through their own Interpolator; every setting is read through the
 * suppliers on each tick.
 */
package evo.util;

import java.util.function.DoubleSupplier;

public class ZoomInterpolation {
    private final Interpolator transition;
    private final Interpolator scroll;
    private final DoubleSupplier initialZoom;
    private final DoubleSupplier perStep;
    private final DoubleSupplier maxSteps;

    public ZoomInterpolation(Interpolator transition, Interpolator scroll, DoubleSupplier initialZoom,
                             DoubleSupplier perStep, DoubleSupplier maxSteps) {
        this.transition = transition;
        this.scroll = scroll;
        this.initialZoom = initialZoom;
        this.perStep = perStep;
        this.maxSteps = maxSteps;
        this.scroll.jumpTo(1.0);
    }

    /** Advances by dt seconds toward zoomed (or not) with the given wheel steps. */
    public void tick(boolean zooming, int steps, double dt) {
        transition.tick(zooming ? 1.0 : 0.0, dt);
        scroll.tick(Math.pow(perStep.getAsDouble(), Math.min(steps, maxSteps.getAsDouble())), dt);
    }

    /** Drops the wheel steps at once; the transition still runs its course. */
    public void reset() {
        scroll.jumpTo(1.0);
    }

    /** The divisor, from 1 (no zoom) up to the initial zoom times the wheel factor. */
    public double getZoomDivisor(float partialTicks) {
        return 1.0 + (initialZoom.getAsDouble() * scroll.value() - 1.0) * transition.value();
    }
}
