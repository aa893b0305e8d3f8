/*
 * Holds a theme's shape settings as an immutable record: a global corner radius scale with one
 * multiplier per SurfaceKind, a squircle exponent, a border thickness and a divider alpha. Each
 * with method copies the other fields into a new instance, and lerp blends two instances linearly.
 * neutralRoleScales supplies the all-1.0 multiplier array that the defaults of this record and of
 * ThemeEffects both start from.
 */
package evo.systems.base.theme;

import evo.render.SurfaceKind;

import java.util.Arrays;

public record ThemeGeometry(
    float radiusScale,
    float squircleExponent,
    float borderThickness,
    float dividerAlpha,
    float[] roleRadiusScale)
{
    /**
     * This is not a compile-time constant, so it must stay above DEFAULT. Building DEFAULT calls
     * neutralRoleScales and the constructor, which both read it and would see 0 if it were
     * declared later.
     */
    private static final int ROLE_COUNT = SurfaceKind.values().length;
    private static final float NEUTRAL_SCALE = 1.0F;

    public static final float DEFAULT_RADIUS_SCALE = 1.0F;
    public static final float DEFAULT_SQUIRCLE_EXPONENT = 3.0F;
    public static final float DEFAULT_BORDER_THICKNESS = 1.0F;
    public static final float DEFAULT_DIVIDER_ALPHA = 0.16F;
    public static final ThemeGeometry DEFAULT =
        new ThemeGeometry (DEFAULT_RADIUS_SCALE, DEFAULT_SQUIRCLE_EXPONENT,
            DEFAULT_BORDER_THICKNESS, DEFAULT_DIVIDER_ALPHA, neutralRoleScales ());
        /**
         * Only the array length is checked. The array is cloned so the caller's later writes do
         * not reach this instance.
         */
        public ThemeGeometry {
            if (roleRadiusScale == null || roleRadiusScale.length != ROLE_COUNT) {
                throw new IllegalArgumentException("roleRadiusScale must have one entry per SurfaceRole");
            }
            roleRadiusScale = roleRadiusScale.clone();
        }
    /**
     * Returns a new array on each call, so a caller may change it without affecting anyone else.
     */
    public static float[] neutralRoleScales()
    {
        float[] scales = new float[ROLE_COUNT];
        Arrays.fill(scales, NEUTRAL_SCALE);
        return scales;
    }

    /**
     * Example: radiusScale 1.2 with a role multiplier of 0.5 gives 0.6 for that role; a null role
     * throws NullPointerException.
     */
    public float radiusScale(SurfaceKind role)
    {
        return this.radiusScale * this.roleRadiusScale[role.ordinal()];
    }

    public ThemeGeometry withRadiusScale(float radiusScale)
    {
        return new ThemeGeometry(radiusScale, this.squircleExponent,
            this.borderThickness, this.dividerAlpha, this.roleRadiusScale);
    }

    public ThemeGeometry withBorderThickness(float borderThickness)
    {
        return new ThemeGeometry(this.radiusScale, this.squircleExponent,
            borderThickness, this.dividerAlpha, this.roleRadiusScale);
    }

    public ThemeGeometry withSquircleExponent(float squircleExponent)
    {
        return new ThemeGeometry(this.radiusScale, squircleExponent,
            this.borderThickness, this.dividerAlpha, this.roleRadiusScale);
    }

    public ThemeGeometry withDividerAlpha(float dividerAlpha)
    {
        return new ThemeGeometry(this.radiusScale, this.squircleExponent,
            this.borderThickness, dividerAlpha, this.roleRadiusScale);
    }

    /**
     * Clones before writing so this instance keeps its multipliers; the constructor then copies
     * the array again.
     */
    public ThemeGeometry withRoleRadiusScale(SurfaceKind role, float scale)
    {
        float[] scales = this.roleRadiusScale.clone();
        scales[role.ordinal()] = scale;
        return new ThemeGeometry(this.radiusScale, this.squircleExponent,
            this.borderThickness, this.dividerAlpha, scales);
    }

    /**
     * A wrong-length array throws from the constructor, and the array is copied, so the caller may
     * reuse it.
     */
    public ThemeGeometry withRoleRadiusScales(float[] roleRadiusScale)
    {
        return new ThemeGeometry(this.radiusScale, this.squircleExponent,
            this.borderThickness, this.dividerAlpha, roleRadiusScale);
    }

    /**
     * Progress is not clamped: 0 reproduces this instance and 1 reproduces other. For example, a
     * squircle exponent of 3 toward 5 at progress 0.5 gives 4.
     */
    public ThemeGeometry lerp(ThemeGeometry other, float progress)
    {
        float[] scales = new float[ROLE_COUNT];
        for (int index = 0; index < ROLE_COUNT; index++) {
            scales[index] = mix(this.roleRadiusScale[index], other.roleRadiusScale[index], progress);
        }
        return new ThemeGeometry(
            mix(this.radiusScale, other.radiusScale, progress),
            mix(this.squircleExponent, other.squircleExponent, progress),
            mix(this.borderThickness, other.borderThickness, progress),
            mix(this.dividerAlpha, other.dividerAlpha, progress),
            scales);
    }

    private static float mix(float a, float b, float progress)
    {
        return a + (b - a) * progress;
    }
}
