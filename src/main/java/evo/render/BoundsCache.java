/*
 * Remembers the rectangle a widget was last drawn at, so input handlers can hit-test against the
 * exact bounds of the previous frame. It starts invalid; set makes it valid.
 */
package evo.render;

public final class BoundsCache {

    private float x;
    private float y;
    private float width;
    private float height;
    private boolean valid;

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.valid = true;
    }

    /** Forgets the bounds, so nothing hits them until the next set. */
    public void invalidate() {
        this.valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean contains(double px, double py) {
        return valid && px >= x && px < x + width && py >= y && py < y + height;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
