/*
 * Stores rectangles as consecutive groups of four floats (x, y, width, height) in one growable
 * array instead of one object per rectangle. Callers fill it with add or set, read fields by
 * index, and hit-test with contains or indexAt. clear resets the count but keeps the array for
 * reuse.
 */
package evo.render;

import evo.util.math.MathUtil;

import java.util.Arrays;

/// Compact list of rectangles backed by one float array.
public final class RectList {
    private static final int STRIDE = 4;
    private static final int INITIAL_CAPACITY = 16;
    private static final int GROWTH = 2;
    public static final int NONE = -1;

    private float[] values = new float[INITIAL_CAPACITY * STRIDE];
    private int size;

    public void clear() {
        size = 0;
    }

    public int size() {
        return size;
    }

    public void add(float x, float y, float width, float height) {
        // Capacity doubles when the next rectangle would not fit, so 16 rectangles fit before the
        // first copy.
        if ((size + 1) * STRIDE > values.length) {
            values = Arrays.copyOf(values, values.length * GROWTH);
        }
        int i = size * STRIDE;
        values[i] = x;
        values[i + 1] = y;
        values[i + 2] = width;
        values[i + 3] = height;
        size++;
    }

    public void set(int index, float x, float y, float width, float height) {
        while (size <= index) add(0, 0, 0, 0);
        int i = index * STRIDE;
        values[i] = x;
        values[i + 1] = y;
        values[i + 2] = width;
        values[i + 3] = height;
    }

    public float x(int index) {
        // These accessors check only the array's bounds, not size.
        return values[index * STRIDE];
    }

    public float y(int index) {
        return values[index * STRIDE + 1];
    }

    public float width(int index) {
        return values[index * STRIDE + 2];
    }

    public float height(int index) {
        return values[index * STRIDE + 3];
    }

    public boolean contains(int index, double mouseX, double mouseY) {
        if (index < 0 || index >= size) return false;
        int i = index * STRIDE;
        return MathUtil.isHovered(mouseX, mouseY, values[i], values[i + 1], values[i + 2], values[i + 3]);
    }

    public int indexAt(double mouseX, double mouseY) {
        // Returns the earliest-added match, so overlapping rectangles resolve in insertion order.
        for (int i = 0; i < size; i++) {
            if (contains(i, mouseX, mouseY)) return i;
        }
        return NONE;
    }
}
