/*
 * Stores a reusable, fixed-capacity polyline of predicted projectile positions, the cumulative arc
 * length at each point and the landing outcome with its surface normal. Points are appended with
 * add, cleared with reset and duplicated with copyFrom, so one instance can be refilled without
 * reallocating its arrays.
 */
package evo.systems.base.modules.impl.predictions;

import net.minecraft.world.item.ItemStack;

final class ProjectilePath {
    /**
     * Fixed capacity; add silently ignores points beyond it.
     */
    static final int MAX_POINTS = 302;
    final double[] x = new double[MAX_POINTS];
    final double[] y = new double[MAX_POINTS];
    final double[] z = new double[MAX_POINTS];
    /**
     * distance[i] is the arc length from point 0 to point i, so it never decreases and the last
     * valid entry is the total length.
     */
    final double[] distance = new double[MAX_POINTS];
    int count;
    boolean landed;
    boolean entityHit;
    double normalX;
    /**
     * The normal defaults to straight up, which reset and a zero-length land also restore.
     */
    double normalY = 1.0;
    double normalZ;
    int ticks;
    ItemStack stack = ItemStack.EMPTY;

    /**
     * The arrays are not cleared; count alone marks which entries are valid.
     */
    void reset() {
        this.count = 0;
        this.landed = false;
        this.entityHit = false;
        this.normalX = 0.0;
        this.normalY = 1.0;
        this.normalZ = 0.0;
        this.ticks = 0;
        this.stack = ItemStack.EMPTY;
    }

    /**
     * Adding (0,0,0) and then (3,4,0) stores distances 0 and 5.
     */
    void add(double px, double py, double pz) {
        if (this.count >= MAX_POINTS) {
            return;
        }

        if (this.count == 0) {
            this.distance[0] = 0.0;
        } else {
            double dx = px - this.x[this.count - 1];
            double dy = py - this.y[this.count - 1];
            double dz = pz - this.z[this.count - 1];
            this.distance[this.count] = this.distance[this.count - 1] + Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        this.x[this.count] = px;
        this.y[this.count] = py;
        this.z[this.count] = pz;
        this.count++;
    }

    /**
     * Marks the path as landed and stores the normal scaled to unit length.
     */
    void land(double nx, double ny, double nz, boolean entity) {
        this.landed = true;
        this.entityHit = entity;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0E-6) {
            this.normalX = 0.0;
            this.normalY = 1.0;
            this.normalZ = 0.0;
            return;
        }

        this.normalX = nx / length;
        this.normalY = ny / length;
        this.normalZ = nz / length;
    }

    boolean drawable() {
        return this.count > 1;
    }

    double length() {
        return this.count == 0 ? 0.0 : this.distance[this.count - 1];
    }

    /**
     * Requires at least one point; with count 0 the index is -1 and the array access throws.
     */
    double endX() {
        return this.x[this.count - 1];
    }

    double endY() {
        return this.y[this.count - 1];
    }

    double endZ() {
        return this.z[this.count - 1];
    }

    /**
     * Copies only the first other.count entries and shares the same stack reference.
     */
    void copyFrom(ProjectilePath other) {
        System.arraycopy(other.x, 0, this.x, 0, other.count);
        System.arraycopy(other.y, 0, this.y, 0, other.count);
        System.arraycopy(other.z, 0, this.z, 0, other.count);
        System.arraycopy(other.distance, 0, this.distance, 0, other.count);
        this.count = other.count;
        this.landed = other.landed;
        this.entityHit = other.entityHit;
        this.normalX = other.normalX;
        this.normalY = other.normalY;
        this.normalZ = other.normalZ;
        this.ticks = other.ticks;
        this.stack = other.stack;
    }
}
