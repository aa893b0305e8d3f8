/*
 * Copies the fog start, end and colour out of FogData in capture. mix then turns a distance into a
 * linear 0..1 fog factor between that start and end.
 */
package evo.render.world;

import net.minecraft.client.renderer.fog.FogData;

/**
 * A copy of the distance fog in effect this frame, readable per pixel for the world passes.
 *
 * <p>The start and end take the minimum of the environmental and render-distance values; the
 * colour is taken from the fog data as is.
 */
public final class FogSnapshot {
    /**
     * Before any capture, start and end are equal, so mix takes the step branch and returns 0 for
     * every finite distance.
     */
    private float start = Float.MAX_VALUE;
    private float end = Float.MAX_VALUE;
    private float red;
    private float green;
    private float blue;

    /** Sample the frame's fog. */
    public void capture(final FogData data) {
        this.start = Math.min(data.environmentalStart, data.renderDistanceStart);
        this.end = Math.min(data.environmentalEnd, data.renderDistanceEnd);

        this.red = data.color.x();
        this.green = data.color.y();
        this.blue = data.color.z();
    }

    /** How fully fogged geometry at {@code distance} should be: 0 is clear, 1 is solid colour. */
    public float mix(final float distance) {
        // An empty or inverted range would divide by zero or by a negative span, so it becomes a
        // hard step at end.
        if (end <= start) {
            return distance >= end ? 1.0F : 0.0F;
        }

        // Example: start 10, end 30 and distance 20 give 0.5; distance 5 clamps to 0 and distance
        // 40 to 1.
        return Math.clamp((distance - start) / (end - start), 0.0F, 1.0F);
    }

    public float red() {
        return red;
    }

    public float green() {
        return green;
    }

    public float blue() {
        return blue;
    }
}
