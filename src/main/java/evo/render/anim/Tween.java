/*
 * Animates a float from its current value toward a target over a set duration, timed by
 * FrameClock. Call update once per frame with the wanted target. A changed target restarts the
 * animation from wherever the value is now, so the motion never jumps. jumpTo snaps to a value
 * with no animation. retime swaps the duration and curve but keeps the current start time, so a
 * running animation continues against the new duration.
 */
package evo.render.anim;

import evo.util.time.FrameClock;

public final class Tween {
	private static final float MIN_DURATION_MS = 1.0f;
	private static final float EASE_START = 0.0f;
	private static final float EASE_SPAN = 1.0f;

	private float durationMillis;
	private EasingCurve easing;
	private float origin;
	private float target;
	private float value;
	private double startMillis;

	public Tween(float duration, EasingCurve easing, float origin) {
		// Durations below 1 ms are raised to 1 ms, which keeps the duration passed to the easing
		// curve above zero.
		this.durationMillis = Math.max(duration, MIN_DURATION_MS);
		this.easing = easing;
		this.origin = origin;
		this.target = origin;
		this.value = origin;
		this.startMillis = FrameClock.elapsedMillis();
	}

	public void retime(float duration, EasingCurve easing) {
		this.durationMillis = Math.max(duration, MIN_DURATION_MS);
		this.easing = easing;
	}

	public void jumpTo(float origin) {
		this.origin = origin;
		this.target = origin;
		this.value = origin;
		this.startMillis = FrameClock.elapsedMillis();
	}

	public float update(float target) {
		// Exact float comparison, so any new target restarts the timer, and origin takes the value
		// reached so far.
		if (target != this.target) {
			this.origin = this.value;
			this.target = target;
			this.startMillis = FrameClock.elapsedMillis();
		}

		double elapsed = FrameClock.elapsedMillis() - this.startMillis;
		if (elapsed >= this.durationMillis) {
			this.value = this.target;
			return this.value;
		}

		// The curve gets elapsed ms with start 0 and span 1 and returns a fraction. If it returns
		// 0.25 with origin 10 and target 30, value becomes 10 + 20 * 0.25 = 15.
		float eased = this.easing.ease((float) elapsed, EASE_START, EASE_SPAN, this.durationMillis);
		this.value = this.origin + (this.target - this.origin) * eased;
		return this.value;
	}

	public float value() {
		return this.value;
	}

	public float target() {
		return this.target;
	}

	public boolean isDone() {
		// True only after update has snapped value to target or after jumpTo, because eased values
		// are compared exactly.
		return this.value == this.target;
	}
}
