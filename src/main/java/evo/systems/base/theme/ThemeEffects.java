/*
 * Holds a theme's effect settings as an immutable record: glow, rim, border, text glow, shadow,
 * motion and sweep values, plus one neon multiplier for each SurfaceKind constant. Each with
 * method copies every field, swaps only the ones it names and returns a new instance, so a theme
 * is edited by chaining calls. Every path, lerp included, goes through the compact constructor.
 * That constructor guarantees the text glow color is never null and the role array has one entry
 * per SurfaceKind and is never shared with a caller.
 */
package evo.systems.base.theme;

import evo.render.SurfaceKind;
import evo.util.color.Color;

/**
 * The float fields have no range checks; only the color and the role array are validated, so
 * negative or out-of-range values are stored as given.
 */
public record ThemeEffects(
    float neonIntensity,
    float neonRadius,
    float glowExponent,
    float rimTopAlpha,
    float rimBottomAlpha,
    boolean gradientBorder,
    float gradientBorderAngle,
    float activeGlowIntensity,
    float activeGlowRadius,
    float textGlowRadius,
    float textGlowIntensity,
    Color textGlowColor,
    float shadowSoftness,
    float shadowAlpha,
    float hoverLift,
    float animationSpeed,
    float sweepSpeed,
    float sweepLength,
    float sweepIntensity,
    float[] roleNeonScale)
{
    /**
     * This value is read from the enum when the class is initialized, so it is not a compile-time
     * constant. It must stay declared above DEFAULT, because building DEFAULT runs the
     * constructor, which reads it; with the order swapped it would still be 0 and every array
     * would be rejected.
     */
    private static final int ROLE_COUNT = SurfaceKind.values().length;

    public static final float DEFAULT_GLOW_EXPONENT = 1.0F;
    public static final float DEFAULT_GRADIENT_BORDER_ANGLE = 90.0F;
    public static final float DEFAULT_SHADOW_SOFTNESS = 8.0F;
    public static final float DEFAULT_SHADOW_ALPHA = 0.16F;
    public static final float DEFAULT_HOVER_LIFT = 0.0F;
    public static final float DEFAULT_ANIMATION_SPEED = 1.0F;
    public static final float DEFAULT_SWEEP_SPEED = 0.0F;
    public static final float DEFAULT_SWEEP_LENGTH = 0.28F;
    public static final float DEFAULT_SWEEP_INTENSITY = 0.0F;
    public static final float DEFAULT_RIM_TOP_ALPHA = 0.0F;
    public static final float DEFAULT_RIM_BOTTOM_ALPHA = 0.0F;
    /**
     * The neon, active glow and text glow strengths and radii start at zero and every role
     * multiplier at 1.0, so neonIntensity(role) returns 0 for every role until withNeon raises the
     * base.
     */
    public static final ThemeEffects DEFAULT = new ThemeEffects(
        0.0F,
        0.0F,
        DEFAULT_GLOW_EXPONENT,
        DEFAULT_RIM_TOP_ALPHA,
        DEFAULT_RIM_BOTTOM_ALPHA,
        false,
        DEFAULT_GRADIENT_BORDER_ANGLE,
        0.0F,
        0.0F,
        0.0F,
        0.0F,
        Color.WHITE,
        DEFAULT_SHADOW_SOFTNESS,
        DEFAULT_SHADOW_ALPHA,
        DEFAULT_HOVER_LIFT,
        DEFAULT_ANIMATION_SPEED,
        DEFAULT_SWEEP_SPEED,
        DEFAULT_SWEEP_LENGTH,
        DEFAULT_SWEEP_INTENSITY,
        ThemeGeometry.neutralRoleScales());

    /**
     * Cloning the array means later writes to the caller's array cannot change this instance. The
     * with methods that pass this.roleNeonScale rely on this copy too, so each new instance owns
     * its own array.
     */
    public ThemeEffects {
        if (textGlowColor == null) {
            throw new IllegalArgumentException("textGlowColor must not be null");
        }
        // Only the length is checked, not the values. Adding a SurfaceKind constant changes the
        // required length, so every array passed in must grow with it.
        if (roleNeonScale == null || roleNeonScale.length != ROLE_COUNT) {
            throw new IllegalArgumentException("roleNeonScale must have one entry per SurfaceRole");
        }
        roleNeonScale = roleNeonScale.clone();
    }

    /**
     * Multiplies the base intensity by the role's multiplier, looked up by ordinal; base 0.8 with
     * a role scale of 1.5 gives 1.2. A null role throws NullPointerException.
     */
    public float neonIntensity(SurfaceKind role) {
        return neonIntensity * roleNeonScale[role.ordinal()];
    }

    /**
     * Changes only the base neon strength and radius; the per-role multipliers keep scaling the
     * new base.
     */
    public ThemeEffects withNeon(float intensity, float radius) {
        return new ThemeEffects(intensity, radius, this.glowExponent, this.rimTopAlpha,
            this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius,
            this.textGlowIntensity, this.textGlowColor, this.shadowSoftness, this.shadowAlpha,
            this.hoverLift, this.animationSpeed, this.sweepSpeed, this.sweepLength, this.sweepIntensity,
            this.roleNeonScale);
    }

    /**
     * The first two arguments are written to neonIntensity and neonRadius, the same fields
     * withNeon sets, so when both are called the later call wins. The exponent goes to
     * glowExponent and the two alphas go to the rim fields.
     */
    public ThemeEffects withRim(float intensity, float radius, float exponent, float rimTopAlpha,
        float rimBottomAlpha) {
        return new ThemeEffects(intensity, radius, exponent, rimTopAlpha, rimBottomAlpha,
            this.gradientBorder, this.gradientBorderAngle, this.activeGlowIntensity,
            this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity, this.textGlowColor,
            this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed, this.sweepSpeed,
            this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    public ThemeEffects withActiveGlow(float intensity, float radius) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            intensity, radius, this.textGlowRadius, this.textGlowIntensity, this.textGlowColor,
            this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed, this.sweepSpeed,
            this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    public ThemeEffects withTextGlow(float radius, float intensity) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, radius, intensity, this.textGlowColor,
            this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed, this.sweepSpeed,
            this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    public ThemeEffects withSweep(float sweepSpeed, float sweepLength, float sweepIntensity) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, this.shadowSoftness, this.shadowAlpha, this.hoverLift,
            this.animationSpeed, sweepSpeed, sweepLength, sweepIntensity, this.roleNeonScale);
    }

    public ThemeEffects withShadow(float shadowSoftness, float shadowAlpha) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, shadowSoftness, shadowAlpha, this.hoverLift, this.animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    /**
     * Keeps the current alpha by passing it back through withShadow; withShadowAlpha below does
     * the same for softness.
     */
    public ThemeEffects withShadowSoftness(float shadowSoftness) {
        return withShadow(shadowSoftness, this.shadowAlpha);
    }

    public ThemeEffects withShadowAlpha(float shadowAlpha) {
        return withShadow(this.shadowSoftness, shadowAlpha);
    }

    public ThemeEffects withAnimationSpeed(float animationSpeed) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, this.shadowSoftness, this.shadowAlpha, this.hoverLift, animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    /**
     * The angle is stored even when the border is disabled, so enabling it later keeps that angle.
     */
    public ThemeEffects withGradientBorder(boolean enabled, float angleDegrees) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, enabled, angleDegrees, this.activeGlowIntensity,
            this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity, this.textGlowColor,
            this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed, this.sweepSpeed,
            this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    public ThemeEffects withHoverLift(float hoverLift) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, this.shadowSoftness, this.shadowAlpha, hoverLift, this.animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    /**
     * A null color is not stored; the constructor rejects it with IllegalArgumentException.
     */
    public ThemeEffects withTextGlowColor(Color textGlowColor) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            textGlowColor, this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, this.roleNeonScale);
    }

    /**
     * Clones before writing so this instance keeps its multipliers, and the constructor copies
     * once more. The ordinal always fits, because the array length equals the number of
     * SurfaceKind constants.
     */
    public ThemeEffects withRoleNeonScale(SurfaceKind role, float scale) {
        float[] next = this.roleNeonScale.clone();
        next[role.ordinal()] = scale;
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, next);
    }

    /**
     * Replaces the whole multiplier array. A wrong length throws from the constructor, and the
     * array is copied, so the caller may reuse it afterwards.
     */
    public ThemeEffects withRoleNeonScales(float[] roleNeonScale) {
        return new ThemeEffects(this.neonIntensity, this.neonRadius, this.glowExponent,
            this.rimTopAlpha, this.rimBottomAlpha, this.gradientBorder, this.gradientBorderAngle,
            this.activeGlowIntensity, this.activeGlowRadius, this.textGlowRadius, this.textGlowIntensity,
            this.textGlowColor, this.shadowSoftness, this.shadowAlpha, this.hoverLift, this.animationSpeed,
            this.sweepSpeed, this.sweepLength, this.sweepIntensity, roleNeonScale);
    }

    /**
     * Blends each float with mix and the color with Color.mix. For the floats, progress 0 gives
     * this instance's values and 1 gives other's. Progress is not clamped, so values outside 0..1
     * extrapolate. Example: neonIntensity 0.2 toward 0.6 at progress 0.25 gives 0.2 + 0.4 × 0.25 =
     * 0.3.
     */
    public ThemeEffects lerp(ThemeEffects other, float progress) {
        // The gradient border flag cannot be interpolated, so it switches at the halfway point.
        float progressMid = progress < 0.5F ? 0.0F : 1.0F;
        // Both role arrays have ROLE_COUNT entries because of the constructor check, so one loop
        // can index them in step; a null other throws NullPointerException here.
        float[] mixedRoleNeon = new float[ROLE_COUNT];
        for (int i = 0; i < ROLE_COUNT; i++) {
            mixedRoleNeon[i] = mix(this.roleNeonScale[i], other.roleNeonScale[i], progress);
        }
        return new ThemeEffects(
            mix(this.neonIntensity, other.neonIntensity, progress),
            mix(this.neonRadius, other.neonRadius, progress),
            mix(this.glowExponent, other.glowExponent, progress),
            mix(this.rimTopAlpha, other.rimTopAlpha, progress),
            mix(this.rimBottomAlpha, other.rimBottomAlpha, progress),
            progressMid == 0.0F ? this.gradientBorder : other.gradientBorder,
            mix(this.gradientBorderAngle, other.gradientBorderAngle, progress),
            mix(this.activeGlowIntensity, other.activeGlowIntensity, progress),
            mix(this.activeGlowRadius, other.activeGlowRadius, progress),
            mix(this.textGlowRadius, other.textGlowRadius, progress),
            mix(this.textGlowIntensity, other.textGlowIntensity, progress),
            this.textGlowColor.mix(other.textGlowColor, progress),
            mix(this.shadowSoftness, other.shadowSoftness, progress),
            mix(this.shadowAlpha, other.shadowAlpha, progress),
            mix(this.hoverLift, other.hoverLift, progress),
            mix(this.animationSpeed, other.animationSpeed, progress),
            mix(this.sweepSpeed, other.sweepSpeed, progress),
            mix(this.sweepLength, other.sweepLength, progress),
            mix(this.sweepIntensity, other.sweepIntensity, progress),
            mixedRoleNeon);
    }

    /**
     * Linear interpolation a + (b - a) × progress; with a = 8, b = 12 and progress 0.5 it returns
     * 10.
     */
    private static float mix(float a, float b, float progress) {
        return a + (b - a) * progress;
    }
}
