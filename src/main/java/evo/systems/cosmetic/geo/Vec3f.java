/*
 * A plain mutable triple of floats for parsed geometry: corner positions, face normals, cube sizes,
 * pivots and rotations. Fields are read directly or through the getters.
 */
package evo.systems.cosmetic.geo;

public class Vec3f {
    public float x, y, z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
}
