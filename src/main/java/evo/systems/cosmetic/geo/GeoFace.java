/*
 * Pairs the four textured corners of one box side with that side's normal; the second constructor
 * builds the normal from its three components.
 */
package evo.systems.cosmetic.geo;

public class GeoFace {
    public GeoVertex[] corners;
    public Vec3f normal;

    public GeoFace(GeoVertex[] corners, Vec3f normal) {
        this.corners = corners;
        this.normal = normal;
    }

    public GeoFace(GeoVertex[] corners, float x, float y, float z) {
        this(corners, new Vec3f(x,y,z));
    }
}
