/*
 * A chain of sixteen points, one per cape slice, stepped once per client tick. Point 0 is the
 * anchor at the shoulders and never moves; the others hang one model pixel apart, y up and x
 * towards the player's front. Each simulate keeps the previous positions for lerpX/Y/Z, moves
 * every free point by its damped velocity plus gravity along the current direction, then pulls
 * each point back to one pixel from the point above it and keeps it behind the back (x <= 0).
 * applyMovement shifts the free points against the player's motion, which the next steps turn
 * into swing.
 */
package evo.systems.cosmetic.cape;

public class CapeSimulation {
    private static final int POINTS = 16;
    private static final float SEGMENT_LENGTH = 1.0f;
    /** Share of a point's velocity kept from one step to the next. */
    private static final float DAMPING = 0.9f;
    /** Gravity is given per second squared; a step moves it by gravity × STEP_SQUARED pixels. */
    private static final float STEP_SQUARED = 0.01f;
    private static final int CONSTRAINT_PASSES = 4;

    private final float[] x = new float[POINTS], y = new float[POINTS], z = new float[POINTS];
    private final float[] prevX = new float[POINTS], prevY = new float[POINTS], prevZ = new float[POINTS];
    private final float[] lastX = new float[POINTS], lastY = new float[POINTS], lastZ = new float[POINTS];
    private final Vec3 gravityDirection = new Vec3(0.0f, -1.0f, 0.0f);
    private float gravity;
    private boolean sneaking;
    private boolean initialized;

    /**
     * Lays the points out hanging straight down on the first call and returns true; later calls
     * return false and change nothing.
     */
    public boolean init() {
        if (initialized) return false;
        for (int i = 0; i < POINTS; i++) {
            x[i] = prevX[i] = lastX[i] = 0.0f;
            y[i] = prevY[i] = lastY[i] = -i * SEGMENT_LENGTH;
            z[i] = prevZ[i] = lastZ[i] = 0.0f;
        }
        initialized = true;
        return true;
    }

    public void setGravity(float gravity) {
        this.gravity = gravity;
    }

    public void setGravityDirection(Vec3 direction) {
        gravityDirection.set(direction.x, direction.y, direction.z);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public void applyMovement(Vec3 movement) {
        for (int i = 1; i < POINTS; i++) {
            x[i] -= movement.x;
            y[i] -= movement.y;
            z[i] -= movement.z;
        }
    }

    public void simulate() {
        System.arraycopy(x, 0, lastX, 0, POINTS);
        System.arraycopy(y, 0, lastY, 0, POINTS);
        System.arraycopy(z, 0, lastZ, 0, POINTS);
        float step = gravity * STEP_SQUARED;
        for (int i = 1; i < POINTS; i++) {
            float vx = (x[i] - prevX[i]) * DAMPING;
            float vy = (y[i] - prevY[i]) * DAMPING;
            float vz = (z[i] - prevZ[i]) * DAMPING;
            prevX[i] = x[i];
            prevY[i] = y[i];
            prevZ[i] = z[i];
            x[i] += vx + gravityDirection.x * step;
            y[i] += vy + gravityDirection.y * step;
            z[i] += vz + gravityDirection.z * step;
        }
        for (int pass = 0; pass < CONSTRAINT_PASSES; pass++) {
            for (int i = 1; i < POINTS; i++) {
                float dx = x[i] - x[i - 1];
                float dy = y[i] - y[i - 1];
                float dz = z[i] - z[i - 1];
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length > 1.0e-6f) {
                    float k = SEGMENT_LENGTH / length;
                    x[i] = x[i - 1] + dx * k;
                    y[i] = y[i - 1] + dy * k;
                    z[i] = z[i - 1] + dz * k;
                } else {
                    y[i] = y[i - 1] - SEGMENT_LENGTH;
                }
                if (x[i] > 0.0f) {
                    x[i] = 0.0f;
                }
            }
        }
    }

    /** Position of a point between the previous step (delta 0) and the latest one (delta 1). */
    public float lerpX(int part, float delta) {
        return lastX[part] + (x[part] - lastX[part]) * delta;
    }

    public float lerpY(int part, float delta) {
        return lastY[part] + (y[part] - lastY[part]) * delta;
    }

    public float lerpZ(int part, float delta) {
        return lastZ[part] + (z[part] - lastZ[part]) * delta;
    }

    /** A mutable vector in the cape's frame: x forward, y up, z sideways. */
    public static final class Vec3 {
        private float x, y, z;

        public Vec3(float x, float y, float z) {
            set(x, y, z);
        }

        public void set(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /** Turns the vector counter-clockwise in the x-y plane; 90 degrees takes (0, -1) to (1, 0). */
        public void rotateDegrees(float degrees) {
            double angle = Math.toRadians(degrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float nx = x * cos - y * sin;
            float ny = x * sin + y * cos;
            x = nx;
            y = ny;
        }
    }
}
