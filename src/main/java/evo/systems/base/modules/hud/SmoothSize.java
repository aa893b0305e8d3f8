/*
 * Gives frame-rate-independent exponential smoothing. beginFrame must be called once per frame,
 * before width or value. It measures the time since the last frame and turns it into two blend
 * factors, one for sizes using the FAST motion role and one for values using the SETTLED role.
 */
package evo.systems.base.modules.hud;

import evo.systems.base.theme.MotionRole;
import evo.util.time.FrameClock;

/**
 * Frame-rate-independent exponential smoothing for two related quantities: element
 * width and interior values. Each moves at its own rate, taken from a HudMetrics
 * motion role.
 */
public final class SmoothSize {

	private static final double HALF = 0.5;
	private static final double MAX_DELTA_MS = 200.0;

	private double lastTime = -1;
	private float sizeFactor;
	private float valueFactor;

	public void beginFrame() {
		double now = FrameClock.elapsedMillis();
		// On the first call, dt is 0, so both factors are 0 and nothing moves.
		if (lastTime < 0)
			lastTime = now;
		// The 200 ms cap keeps a long stall from snapping every value to its target in one step.
		double dt = Math.min(now - lastTime, MAX_DELTA_MS);
		lastTime = now;
		sizeFactor = factor(dt, HudMetrics.motion(MotionRole.FAST));
		valueFactor = factor(dt, HudMetrics.motion(MotionRole.SETTLED));
	}

	/**
	 * Advances a width dimension: a first sample snaps instantly to the target
	 * (a previous width of 0 means "not yet initialised").
	 */
	public float width(float current, float target) {
		return current == 0f ? target : current + (target - current) * sizeFactor;
	}

	/** Advances an interior value toward {@code target}. */
	public float value(float current, float target) {
		return current + (target - current) * valueFactor;
	}

	private static float factor(double dtMs, double halfMs) {
		if (dtMs <= 0)
			return 0f;
		if (halfMs <= 0)
			return 1f;
		// For example, with dt equal to the half-life, the factor is 1-0.5=0.5, so half the
		// remaining distance is covered. With dt at twice the half-life, it is 0.75.
		return (float) (1.0 - Math.pow(HALF, dtMs / halfMs));
	}
}
