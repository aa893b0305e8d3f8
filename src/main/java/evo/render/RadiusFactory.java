/*
 * Turns theme radius roles into plain radii and CornerRadii, asking ThemeResolver.current() on
 * every call so a theme change takes effect at once. Derived shapes such as inner, outer and pill
 * go through uniform, which keeps a small memo so repeated radii reuse the same CornerRadii.
 */
package evo.render;

import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ThemeResolver;

/// Derives corner radii from the active theme's radius scale.
public final class RadiusFactory {
    private static final int MEMO_SIZE = 64;
    private static final int MEMO_MASK = MEMO_SIZE - 1;
    private static final float MIN_RADIUS = 0f;
    private static final float PILL_DIVISOR = 2f;
    private static final float INSET_RATIO = 0.72f;
    private static final int HASH_SPREAD = -1640531535;
    private static final int HASH_SHIFT = 15;

    /**
     * A 64-slot direct-mapped memo: each radius hashes to one slot, and a new radius landing there
     * replaces the old entry.
     */
    private static final float[] memoKey = new float[MEMO_SIZE];
    private static final CornerRadii[] memoValue = new CornerRadii[MEMO_SIZE];

    private RadiusFactory() {
    }

    public static float of(RadiusRole role) {
        return ThemeResolver.current().roleRadius(role);
    }

    public static CornerRadii all(RadiusRole role) {
        return ThemeResolver.current().roleRadiusShape(role);
    }

    public static CornerRadii top(RadiusRole role) {
        return ThemeResolver.current().roleRadiusTop(role);
    }

    public static CornerRadii bottom(RadiusRole role) {
        return ThemeResolver.current().roleRadiusBottom(role);
    }

    public static CornerRadii left(RadiusRole role) {
        return ThemeResolver.current().roleRadiusLeft(role);
    }

    public static CornerRadii right(RadiusRole role) {
        return ThemeResolver.current().roleRadiusRight(role);
    }

    public static CornerRadii inner(RadiusRole role, float inset) {
        // The result is clamped at zero, so a radius of 8 with an inset of 10 gives 0.
        return uniform(Math.max(MIN_RADIUS, of(role) - inset));
    }

    public static CornerRadii outer(RadiusRole role, float outset) {
        // Negative outsets are ignored rather than shrinking the radius.
        return uniform(of(role) + Math.max(MIN_RADIUS, outset));
    }

    public static float fit(float radius, float width, float height) {
        float half = Math.min(width, height) / PILL_DIVISOR;
        // Caps the radius at half the shorter side, so a radius of 12 in a 40 by 10 box gives 5,
        // and a negative side gives 0.
        return radius < half ? radius : Math.max(MIN_RADIUS, half);
    }

    public static float contentInset(RadiusRole role, float framePadding) {
        // The inset never drops below framePadding, so a radius of 10 with padding 6 gives max(6,
        // 7.2) = 7.2.
        return Math.max(framePadding, of(role) * INSET_RATIO);
    }

    public static float contentInset(RadiusRole role, float framePadding, float width, float height) {
        return Math.max(framePadding, fit(of(role), width, height) * INSET_RATIO);
    }

    public static CornerRadii pill(float height) {
        return uniform(Math.max(MIN_RADIUS, height) / PILL_DIVISOR);
    }

    public static CornerRadii dot(float size) {
        return pill(size);
    }

    public static CornerRadii uniform(float radius) {
        int slot = slotOf(radius);
        CornerRadii cached = memoValue[slot];
        // A hit needs both a filled slot and the exact same float, because different radii can
        // hash to the same slot.
        if (cached != null && memoKey[slot] == radius) return cached;

        CornerRadii created = CornerRadii.all(radius);
        memoKey[slot] = radius;
        memoValue[slot] = created;
        return created;
    }

    private static int slotOf(float radius) {
        // The float's bits are multiplied by a spreading constant, then the high half is folded
        // down before masking to the range 0..63.
        int hash = Float.floatToIntBits(radius) * HASH_SPREAD;
        return (hash ^ (hash >>> HASH_SHIFT)) & MEMO_MASK;
    }
}
