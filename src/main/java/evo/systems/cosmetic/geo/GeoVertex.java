/*
 * Stores one corner's position and its texture coordinates; the parser fills u and v as fractions
 * of the texture size.
 */
package evo.systems.cosmetic.geo;

public class GeoVertex {
    public Vec3f position;
    public float u, v;

    public GeoVertex(float x, float y, float z, float u, float v) {
        this(new Vec3f(x,y,z), u,v);
    }

    public GeoVertex(Vec3f position, float u, float v) {
        this.position = position;
        this.u = u;
        this.v = v;
    }
}
