/*
 * Holds one parsed box: its size, six face slots, pivot, rotation, inflate amount and mirror flag,
 * all filled in by the parser.
 */
package evo.systems.cosmetic.geo;

public class GeoCube {
    public Vec3f size;
    public GeoFace[] faces = new GeoFace[6];
    public Vec3f pivot = new Vec3f(0f, 0f, 0f);
    public Vec3f rotation = new Vec3f(0f, 0f, 0f);
    public float inflate = 0f;
    public boolean mirror = false;

    public GeoCube(float sx, float sy, float sz) {
        this.size = new Vec3f(sx, sy, sz);
    }
}
