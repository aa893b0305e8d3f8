/*
 * Keeps one base point size and one font-family ordinal per TextRole ordinal, plus a scale applied
 * to every size on read. The constructor checks and clones both arrays, and every with-method and
 * lerp builds a new instance, so an instance's values never change after construction.
 */
package evo.systems.base.theme;

/**
 * Immutable per-theme typography scale.
 *
 * <p>Each role stores a base point size plus a font-family ordinal (see {@link FontFamily}). The {@code scale}
 * multiplies every role's base size in {@link #size(TextRole)}, and sizes are clamped to at least
 * {@link #MIN_SIZE}.</p>
 */
public record ThemeTypography(float[] sizes, int[] families, float scale) {

    public static final float DEFAULT_SCALE = 1.0f;
    public static final float MIN_SIZE = 1.0f;

    public static final ThemeTypography DEFAULT = new ThemeTypography(
            TextRole.defaultSizes(), TextRole.defaultFamilies(), DEFAULT_SCALE);

    private static final float HALF = 0.5f;

    /**
     * Both arrays must match TextRole.COUNT; scale and the family ordinal values are not checked
     * here.
     */
    public ThemeTypography {
        if (sizes == null || sizes.length != TextRole.COUNT) {
            throw new IllegalArgumentException("sizes must have one entry per TextRole");
        }
        if (families == null || families.length != TextRole.COUNT) {
            throw new IllegalArgumentException("families must have one entry per TextRole");
        }
        sizes = sizes.clone();
        families = families.clone();
    }

    /**
     * The floor applies after scaling: a base of 6 at scale 0.1 gives 0.6, which becomes 1.0.
     */
    public float size(TextRole role) {
        return Math.max(sizes[role.ordinal()] * scale, MIN_SIZE);
    }

    /**
     * Families are stored as ordinals and turned back into constants through FontFamily.byOrdinal.
     */
    public FontFamily family(TextRole role) {
        return FontFamily.byOrdinal(families[role.ordinal()]);
    }

    public ThemeTypography withScale(float scale) {
        return new ThemeTypography(sizes, families, scale);
    }

    public ThemeTypography withSize(TextRole role, float size) {
        float[] copy = sizes.clone();
        copy[role.ordinal()] = size;
        return new ThemeTypography(copy, families, scale);
    }

    public ThemeTypography withFamily(TextRole role, FontFamily family) {
        int[] copy = families.clone();
        copy[role.ordinal()] = family.ordinal();
        return new ThemeTypography(sizes, copy, scale);
    }

    /**
     * Sizes and scale blend linearly, with progress not clamped; the whole family array switches
     * to the other's at progress 0.5 and above, and the constructor clones whichever array is
     * chosen.
     */
    public ThemeTypography lerp(ThemeTypography other, float progress) {
        float[] mixed = new float[TextRole.COUNT];
        for (int index = 0; index < TextRole.COUNT; ++index) {
            mixed[index] = mix(sizes[index], other.sizes[index], progress);
        }
        int[] blendedFamilies = progress < HALF ? families : other.families;
        return new ThemeTypography(mixed, blendedFamilies, mix(scale, other.scale, progress));
    }

    private static float mix(float from, float to, float progress) {
        return from + (to - from) * progress;
    }
}
