/*
 * Holds an immutable set of glass-rendering parameters for a theme. These are optical, bevel,
 * alpha-scale and material numbers, plus a per-surface tier override array indexed by SurfaceKind
 * ordinal. Every with-method and lerp builds a fresh record through the canonical constructor,
 * which checks the array length and clones it, so each instance owns its own array. tier resolves
 * an override or falls back to the kind's own tier, and lerp blends two instances for transitions.
 */
package evo.systems.base.theme;

import evo.render.SurfaceKind;
import evo.render.SurfaceKind.GlassTier;

public record ThemeGlass(
        float frost,
        float refraction,
        float tint,
        float bevelDepth,
        float bevelWidth,
        float rimGain,
        float fillAlphaScale,
        float borderAlphaScale,
        float contrast,
        float specular,
        float lightAngle,
        float dispersion,
        float depth,
        SurfaceKind.GlassTier[] roleTier
) {
    /**
     * One tier slot per SurfaceKind constant; the constructor rejects arrays of any other length,
     * so adding a kind changes the required size.
     */
    private static final int ROLE_COUNT = SurfaceKind.values().length;
    /**
     * Cut-over point in lerp where the tier array switches from this instance's to the other's.
     */
    private static final float HALF = 0.5f;

    public static final float DEFAULT_BEVEL_DEPTH = 0.2f;
    public static final float DEFAULT_BEVEL_WIDTH = 0.04f;
    public static final float DEFAULT_RIM_GAIN = 1f;
    public static final float DEFAULT_ALPHA_SCALE = 1f;

    public static final float DEFAULT_CONTRAST = 0.72f;
    public static final float DEFAULT_SPECULAR = 0.30f;
    public static final float DEFAULT_LIGHT_ANGLE = 236f;
    public static final float DEFAULT_DISPERSION = 0.35f;
    public static final float DEFAULT_DEPTH = 0.5f;

    /**
     * Rejects a null or wrongly sized array with IllegalArgumentException, then clones it so later
     * writes to the caller's array do not reach this record; null entries are allowed and mean no
     * override.
     */
    public ThemeGlass {
        if (roleTier == null || roleTier.length != ROLE_COUNT) {
            throw new IllegalArgumentException("roleTier must have one entry per SurfaceRole");
        }
        roleTier = roleTier.clone();
    }

    /**
     * Frost, refraction and tint start at zero, both alpha scales at 1, and every tier slot is
     * null, so tier on this instance always falls back to each SurfaceKind's own tier.
     */
    public static final ThemeGlass DEFAULT = new ThemeGlass(
            0f, 0f, 0f,
            DEFAULT_BEVEL_DEPTH,
            DEFAULT_BEVEL_WIDTH,
            DEFAULT_RIM_GAIN,
            DEFAULT_ALPHA_SCALE,
            DEFAULT_ALPHA_SCALE,
            DEFAULT_CONTRAST,
            DEFAULT_SPECULAR,
            DEFAULT_LIGHT_ANGLE,
            DEFAULT_DISPERSION,
            DEFAULT_DEPTH,
            new GlassTier[ROLE_COUNT]
    );

    /**
     * Looks up the override at the kind's ordinal and defers to role.tier() when that slot is
     * null; a null role throws NullPointerException on ordinal().
     */
    public GlassTier tier(SurfaceKind role) {
        GlassTier r = roleTier[role.ordinal()];
        return r != null ? r : role.tier();
    }

    /**
     * Copies the array before writing one slot so this instance stays unchanged; passing null as
     * tier clears the override back to the kind's default.
     */
    public ThemeGlass withTier(SurfaceKind role, GlassTier tier) {
        GlassTier[] copy = roleTier.clone();
        copy[role.ordinal()] = tier;
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                copy
        );
    }

    /**
     * This and the following with-methods each replace one group of scalars and pass the current
     * tier array on, which the constructor clones, so the new record does not share it.
     */
    public ThemeGlass withSurfaceAlpha(float fillAlphaScale, float borderAlphaScale) {
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                roleTier
        );
    }

    public ThemeGlass withOptics(float frost, float refraction, float tint) {
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                roleTier
        );
    }

    public ThemeGlass withBevel(float bevelDepth, float bevelWidth, float rimGain) {
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                roleTier
        );
    }

    public ThemeGlass withMaterial(float contrast, float specular, float lightAngle, float dispersion, float depth) {
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                roleTier
        );
    }

    /**
     * The array must have exactly one entry per SurfaceKind or the constructor throws; it is
     * copied, not kept.
     */
    public ThemeGlass withTiers(GlassTier[] tiers) {
        return new ThemeGlass(
                frost, refraction, tint,
                bevelDepth, bevelWidth, rimGain,
                fillAlphaScale, borderAlphaScale,
                contrast, specular, lightAngle, dispersion, depth,
                tiers
        );
    }

    /**
     * Blends every scalar linearly but switches tiers wholesale at t = 0.5, since tiers are
     * discrete: t = 0.49 keeps this instance's tiers and t = 0.5 takes o's. t is not clamped, so
     * values outside 0..1 extrapolate, and lightAngle is blended as a plain number, so 350 toward
     * 10 at t = 0.5 gives 180.
     */
    public ThemeGlass lerp(ThemeGlass o, float t) {
        return new ThemeGlass(
                m(frost, o.frost, t),
                m(refraction, o.refraction, t),
                m(tint, o.tint, t),
                m(bevelDepth, o.bevelDepth, t),
                m(bevelWidth, o.bevelWidth, t),
                m(rimGain, o.rimGain, t),
                m(fillAlphaScale, o.fillAlphaScale, t),
                m(borderAlphaScale, o.borderAlphaScale, t),
                m(contrast, o.contrast, t),
                m(specular, o.specular, t),
                m(lightAngle, o.lightAngle, t),
                m(dispersion, o.dispersion, t),
                m(depth, o.depth, t),
                t < HALF ? roleTier : o.roleTier
        );
    }

    /**
     * Linear interpolation; for bevelDepth 0.2 toward 0.4 at t = 0.25 this gives 0.2 + 0.2 * 0.25
     * = 0.25.
     */
    private static float m(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
