/*
 * Stores one shadow softness and one alpha per Elevation level, each multiplied on read by a
 * shared softness or alpha scale. The with methods copy the arrays and change one level or the
 * scales, and lerp blends two instances level by level.
 */
package evo.systems.base.theme;

public record ThemeElevation(float[] softness, float[] alpha, float softnessScale, float alphaScale)
{
    public static final float DEFAULT_SCALE = 1.0F;
    public static final ThemeElevation DEFAULT =
        new ThemeElevation(Elevation.defaultSoftness(), Elevation.defaultAlpha(), DEFAULT_SCALE, DEFAULT_SCALE);

    /**
     * Both arrays must have exactly Elevation.COUNT entries and are cloned, so each instance owns
     * its copies.
     */
    public ThemeElevation {
        if (softness == null || softness.length != Elevation.COUNT) {
            throw new IllegalArgumentException("softness must have one entry per Elevation");
        }
        if (alpha == null || alpha.length != Elevation.COUNT) {
            throw new IllegalArgumentException("alpha must have one entry per Elevation");
        }
        softness = softness.clone();
        alpha = alpha.clone();
    }

    /**
     * Returns the level's stored value times the global scale; a stored softness of 6 with
     * softnessScale 1.5 returns 9.
     */
    public float softness(Elevation level)
    {
        return this.softness[level.ordinal()] * this.softnessScale;
    }

    public float alpha(Elevation level)
    {
        return this.alpha[level.ordinal()] * this.alphaScale;
    }

    public ThemeElevation withScale(float softnessScale, float alphaScale)
    {
        return new ThemeElevation(this.softness, this.alpha, softnessScale, alphaScale);
    }

    /**
     * Clones both arrays before writing one slot, so this instance is left unchanged.
     */
    public ThemeElevation withLevel(Elevation level, float softness, float alpha)
    {
        float[] softnesses = this.softness.clone();
        float[] alphas = this.alpha.clone();
        softnesses[level.ordinal()] = softness;
        alphas[level.ordinal()] = alpha;
        return new ThemeElevation(softnesses, alphas, this.softnessScale, this.alphaScale);
    }

    /**
     * Levels and scales are mixed separately, so the result is not the mix of the scaled values.
     * Softness 4→8 with scale 1→2 at 0.5 reads as 6 × 1.5 = 9, not the 10 halfway between 4 and
     * 16.
     */
    public ThemeElevation lerp(ThemeElevation other, float progress)
    {
        float[] softnesses = new float[Elevation.COUNT];
        float[] alphas = new float[Elevation.COUNT];
        for (int index = 0; index < Elevation.COUNT; index++) {
            softnesses[index] = mix(this.softness[index], other.softness[index], progress);
            alphas[index] = mix(this.alpha[index], other.alpha[index], progress);
        }
        return new ThemeElevation(softnesses, alphas,
            mix(this.softnessScale, other.softnessScale, progress),
            mix(this.alphaScale, other.alphaScale, progress));
    }

    private static float mix(float a, float b, float progress)
    {
        return a + (b - a) * progress;
    }
}
