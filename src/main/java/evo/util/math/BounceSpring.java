/*
 * A damped spring that chases a target value. stiffness pulls the velocity toward the target,
 * bounce is the share of velocity kept per 50 ms step, so values near 1 overshoot and wobble.
 * Steps are measured in ticks (1 = 50 ms); vel may be kicked from outside.
 */
package evo.util.math;

public final class BounceSpring {
    private final float stiffness;
    private final float bounce;
    private float value;
    public float vel;

    public BounceSpring(float stiffness, float bounce) {
        this.stiffness = stiffness;
        this.bounce = bounce;
    }

    /** Advances the spring by dt ticks toward target and returns its new value. */
    public float berp(float target, float dt) {
        vel += (target - value) * stiffness * dt;
        vel *= (float) Math.pow(bounce, dt);
        value += vel * dt;
        return value;
    }
}
