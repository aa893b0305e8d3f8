/*
 * Holds one base spacing value per SpacingStep ordinal, plus a density and an overall scale, and
 * gets final spacing by multiplying all three. The canonical constructor checks and clones the
 * array, and every with-method and lerp returns a new instance.
 */
package evo.systems.base.theme;

/**
 * Immutable per-theme spacing scale.
 *
 * <p>Each step holds a base value; {@link #step(SpacingStep)} multiplies it by the {@link SpacingDensity} spacing
 * scale and the theme {@code scale}.</p>
 */
public record ThemeSpacing(float[] steps, SpacingDensity density, float scale) {

    public static final float DEFAULT_SCALE = 1.0f;

    public static final ThemeSpacing DEFAULT = new ThemeSpacing(
            SpacingStep.defaults(), SpacingDensity.NORMAL, DEFAULT_SCALE);

    private static final float HALF = 0.5f;

    /**
     * Rejects a null or wrong-length step array and a null density; scale is not checked.
     */
    public ThemeSpacing {
        if (steps == null || steps.length != SpacingStep.COUNT) {
            throw new IllegalArgumentException("steps must have one entry per SpacingStep");
        }
        if (density == null) {
            throw new IllegalArgumentException("density must not be null");
        }
        steps = steps.clone();
    }

    /**
     * A base of 8 with density scale 1.25 and theme scale 2 gives 20.
     */
    public float step(SpacingStep step) {
        return steps[step.ordinal()] * density.spacingScale() * scale;
    }

    public ThemeSpacing withDensity(SpacingDensity density) {
        return new ThemeSpacing(steps, density, scale);
    }

    public ThemeSpacing withScale(float scale) {
        return new ThemeSpacing(steps, density, scale);
    }

    public ThemeSpacing withStep(SpacingStep step, float value) {
        float[] copy = steps.clone();
        copy[step.ordinal()] = value;
        return new ThemeSpacing(copy, density, scale);
    }

    /**
     * Steps and scale blend linearly, with progress not clamped, while density switches to the
     * other's at progress 0.5 and above.
     */
    public ThemeSpacing lerp(ThemeSpacing other, float progress) {
        float[] mixed = new float[SpacingStep.COUNT];
        for (int index = 0; index < SpacingStep.COUNT; ++index) {
            mixed[index] = mix(steps[index], other.steps[index], progress);
        }
        SpacingDensity blendedDensity = progress < HALF ? density : other.density;
        return new ThemeSpacing(mixed, blendedDensity, mix(scale, other.scale, progress));
    }

    private static float mix(float from, float to, float progress) {
        return from + (to - from) * progress;
    }
}
