/*
 * One named bone of a parsed model: its pivot (in model pixels, X already negated by the parser),
 * its cubes, its parent and children, and the pose the animators change each frame. Rotation is in
 * radians, offset in model pixels and scale a factor; a hidden bone hides its whole subtree.
 */
package evo.systems.cosmetic.geo;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    public final String name;
    public GeoBone parent;
    public final List<GeoBone> children = new ArrayList<>();
    public final List<GeoCube> cubes = new ArrayList<>();

    public float pivotX, pivotY, pivotZ;

    private float rotX, rotY, rotZ;
    private float offsetX, offsetY, offsetZ;
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    private boolean hidden;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float rotX) { this.rotX = rotX; }
    public void setRotY(float rotY) { this.rotY = rotY; }
    public void setRotZ(float rotZ) { this.rotZ = rotZ; }

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public void setOffsetX(float offsetX) { this.offsetX = offsetX; }
    public void setOffsetY(float offsetY) { this.offsetY = offsetY; }
    public void setOffsetZ(float offsetZ) { this.offsetZ = offsetZ; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public void setScaleZ(float scaleZ) { this.scaleZ = scaleZ; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
