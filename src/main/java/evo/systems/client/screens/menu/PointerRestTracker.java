/*
 * Measures how long the pointer has stayed within a small radius while over a subject, so its
 * owner can decide when a tooltip may show. The owner calls track on each observation while
 * hovering and reset on leaving, then compares restMillis against its own delay.
 */
package evo.systems.client.screens.menu;

/// The "has the user settled here" signal for hover tooltips.
///
/// Any move beyond the tolerance re-anchors the rest. The owner of the tracker
/// decides *when* the pointer is over its subject and calls [#track] only
/// then, and calls [#reset] when the pointer leaves.
public final class PointerRestTracker {

    // Radius the pointer may drift without counting as motion.
    private static final double REST_TOLERANCE = 1.5;
    /**
     * Compared against the squared distance, so no square root is needed.
     */
    private static final double REST_TOLERANCE_SQ = REST_TOLERANCE * REST_TOLERANCE;

    /// Motion time far in the past, so a freshly anchored pointer counts as
    /// long rested.
    private static final long NEVER_MOVED = Long.MIN_VALUE / 2L;

    private double anchorX = Double.NaN;
    private double anchorY = Double.NaN;
    /**
     * Starts at 0 and holds NEVER_MOVED after a fresh anchor; using half of Long.MIN_VALUE keeps
     * nowMillis minus it from overflowing in restMillis.
     */
    private long lastMotionMillis;
    private float localY = Float.NaN;

    /// Record one observation of the pointer over the subject.
    ///
    /// The first observation anchors the pointer as if it had been resting all
    /// along; a later move beyond [#REST_TOLERANCE] re-anchors and stamps
    /// `nowMillis` as the last motion. `localY` is stored for [#localY] and is
    /// not part of the movement check.
    public void track(double mouseX, double mouseY, float localY, long nowMillis) {
        this.localY = localY;

        if (Double.isNaN(anchorX)) {
            anchorX = mouseX;
            anchorY = mouseY;
            lastMotionMillis = NEVER_MOVED;
            return;
        }

        double dx = mouseX - anchorX;
        double dy = mouseY - anchorY;
        // A move of (1, 1) gives 2 ≤ 2.25 and keeps the anchor; (1.5, 0.1) gives 2.26 and
        // re-anchors. Because the anchor jumps to the new point, slow drift counts as motion once
        // per 1.5px travelled.
        if (dx * dx + dy * dy > REST_TOLERANCE_SQ) {
            anchorX = mouseX;
            anchorY = mouseY;
            lastMotionMillis = nowMillis;
        }
    }

    /// The pointer left the subject. The next [#track] anchors from scratch.
    public void reset() {
        // lastMotionMillis is left as it is; the next track overwrites it with NEVER_MOVED.
        anchorX = Double.NaN;
        anchorY = Double.NaN;
        localY = Float.NaN;
    }

    /// Milliseconds since the last recorded motion.
    public long restMillis(long nowMillis) {
        return nowMillis - lastMotionMillis;
    }

    public float localY() {
        return localY;
    }
}
