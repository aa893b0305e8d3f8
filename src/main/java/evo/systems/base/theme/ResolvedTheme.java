/*
 * Flattens a Theme into per-role lookup arrays, so callers read spacing, fonts, shadows, motion
 * durations and colors by enum ordinal. One shared instance is built at class load from
 * Theme.DARK. resolveCurrent overwrites it in place, so every holder of current() sees the new
 * values after that call. Each resolve pass reads the theme's spacing, typography, elevation,
 * motion and effects tokens and recomputes every array.
 */
package evo.systems.base.theme;

import evo.systems.base.font.MsdfFont;
import evo.systems.base.font.SizedFont;
import evo.util.color.Color;

public final class ResolvedTheme {
    private static final float MIN_ANIMATION_SPEED = 0.05F;
    private static final int MIN_DURATION_MS = 1;
    /**
     * Constructed at class load, so the arrays are filled from Theme.DARK before anyone reads
     * them.
     */
    private static final ResolvedTheme CURRENT = new ResolvedTheme();

    private final float[] spacing = new float[SpacingStep.COUNT];
    private final float[] textSize = new float[TextRole.COUNT];
    private final SizedFont[] fonts = new SizedFont[TextRole.COUNT];
    private final MsdfFont[] families = new MsdfFont[TextRole.COUNT];
    private final float[] shadowSoftness = new float[Elevation.COUNT];
    private final float[] shadowAlpha = new float[Elevation.COUNT];
    private final int[] duration = new int[MotionRole.COUNT];
    private final Color[] color = new Color[ColorRole.COUNT];

    private SpacingDensity density = SpacingDensity.COMPACT;
    private float rowScale = 1f;
    /**
     * Never below 0.05 after resolve, so the duration division below cannot divide by zero.
     */
    private float animationSpeed = 1f;

    private ResolvedTheme() {
        resolve(Theme.DARK);
    }

    public static ResolvedTheme current() {
        return CURRENT;
    }

    public static void resolveCurrent(Theme theme) {
        CURRENT.resolve(theme);
    }

    public void resolve(Theme theme) {
        final ThemeSpacing spacingTokens = theme.getSpacing();
        final ThemeTypography typo = theme.getTypography();
        final ThemeElevation elevation = theme.getElevation();
        final ThemeMotion motionTokens = theme.getMotion();

        density = spacingTokens.density();
        rowScale = spacingTokens.density().rowScale();
        animationSpeed = Math.max(theme.getEffects().animationSpeed(), MIN_ANIMATION_SPEED);

        for (SpacingStep step : SpacingStep.values()) {
            spacing[step.ordinal()] = spacingTokens.step(step);
        }

        for (TextRole role : TextRole.values()) {
            int i = role.ordinal();
            float size = typo.size(role);
            MsdfFont family = typo.family(role).msdf();
            // Fonts are rebuilt only when the size or family for a role changed; families start
            // null, so the constructor's first pass fills every slot.
            if (textSize[i] != size || families[i] != family) {
                textSize[i] = size;
                families[i] = family;
                fonts[i] = family.getFont(size);
            }
        }

        // Theme effects rescale every elevation by how far they differ from RAISED's base values:
        // an effects softness of 12 against a RAISED softness of 8 multiplies all softness values
        // by 1.5.
        float softScale = ratio(theme.getEffects().shadowSoftness(), Elevation.RAISED.softness());
        float alphaScale = ratio(theme.getEffects().shadowAlpha(), Elevation.RAISED.alpha());
        for (Elevation level : Elevation.values()) {
            shadowSoftness[level.ordinal()] = elevation.softness(level) * softScale;
            shadowAlpha[level.ordinal()] = elevation.alpha(level) * alphaScale;
        }

        for (MotionRole role : MotionRole.values()) {
            // Durations shrink as speed rises: 200 ms at speed 2 becomes 100 ms, at the 0.05 floor
            // it becomes 4000 ms, and it never drops below 1 ms.
            duration[role.ordinal()] = Math.max(Math.round(motionTokens.duration(role) / animationSpeed), MIN_DURATION_MS);
        }

        for (ColorRole role : ColorRole.values()) {
            color[role.ordinal()] = role.from(theme);
        }
        // Runs after the loop so the theme's white replaces whatever ColorRole.ON_SURFACE
        // produced.
        color[ColorRole.ON_SURFACE.ordinal()] = theme.getWhite();
    }

    private static float ratio(float current, float reference) {
        // A zero or negative reference leaves the scale at 1.
        return reference <= 0f ? 1f : current / reference;
    }

    public float spacing(SpacingStep step) {
        return spacing[step.ordinal()];
    }

    public float gap() {
        return spacing[SpacingStep.SM.ordinal()];
    }

    public float pad() {
        return spacing[SpacingStep.MD.ordinal()];
    }

    public SpacingDensity density() {
        return density;
    }

    public float rowScale() {
        return rowScale;
    }

    public SizedFont font(TextRole role) {
        return fonts[role.ordinal()];
    }

    public float textSize(TextRole role) {
         return textSize[role.ordinal()];
    }

    public float shadowSoftness(Elevation elevation) {
        return shadowSoftness[elevation.ordinal()];
    }

    public float shadowAlpha(Elevation elevation) {
        return shadowAlpha[elevation.ordinal()];
    }

    public int duration(MotionRole role) {
        return duration[role.ordinal()];
    }

    public float animationSpeed() {
        return animationSpeed;
    }

    public Color color(ColorRole role) {
        return color[role.ordinal()];
    }
}
