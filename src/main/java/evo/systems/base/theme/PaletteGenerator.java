/*
 * Fills a theme's colour roles from its anchor colour. apply always writes the two accent stops
 * from the anchor's lightness, chroma and hue. Only for generated palettes does it then write
 * eleven neutral roles from a lightness ladder tinted with the anchor hue, move text and icon
 * lightness until they contrast with SURFACE, and set FRIEND. The order matters, because text
 * solving reads SURFACE and the text roles after the neutral pass has written them. Every write is
 * skipped for a role the palette marks locked.
 */
package evo.systems.base.theme;

import evo.util.color.Color;

import java.util.random.RandomGenerator;

/**
 * Derives a consistent palette from a theme's anchor colour and the palette's polarity.
 *
 * <p>{@link #apply} writes the two accent stops from the anchor under the chosen harmony rule, then a
 * neutral ladder whose chroma is the anchor's tinted down to a near grey (so greys read as grey
 * with a faint tint), then solves text roles to the contrast the palette asks for. Locked roles
 * are left exactly as authored.</p>
 *
 * <p>{@link #randomizeAccent} picks a fresh accent within the active polarity.</p>
 */
public final class PaletteGenerator {

    private static final int OPAQUE = 255;

    private static final float DARK_CHROMA_FACTOR = 1.00f;
    private static final float LIGHT_CHROMA_FACTOR = 0.25f;
    private static final float MAX_NEUTRAL_CHROMA = 0.075f;
    private static final float MIDDLE_LIGHTNESS_LIFT = 0.027f;
    private static final float END_LIGHTNESS_LIFT = 0.053f;

    public static final float MIDDLE_CHROMA_SCALE = 0.96f;
    public static final float END_CHROMA_SCALE = 0.92f;
    private static final float MUTED_CONTRAST_SCALE = 0.65f;
    private static final float FAINT_CONTRAST_SCALE = 0.45f;
    private static final float ICON_CONTRAST_SCALE = 0.52f;
    private static final float MIN_MUTED_CONTRAST = 4.5f;
    private static final float MIN_FAINT_CONTRAST = 3.0f;

    private static final float POLARITY_LUMINANCE_SPLIT = 0.35f;

    private static final float RANDOM_MIN_CHROMA = 0.11f;
    private static final float RANDOM_MAX_CHROMA = 0.26f;
    private static final float RANDOM_DARK_MIN_LIGHTNESS = 0.55f;
    private static final float RANDOM_DARK_MAX_LIGHTNESS = 0.74f;
    private static final float RANDOM_LIGHT_MIN_LIGHTNESS = 0.48f;
    private static final float RANDOM_LIGHT_MAX_LIGHTNESS = 0.66f;
    private static final float FULL_TURN = 360f;

    private static final int LADDER_LIGHTNESS = 0;
    private static final int LADDER_CHROMA = 1;
    private static final int LADDER_STRIDE = 2;

    /**
     * Pairs of lightness and chroma multiplier, one pair per entry of {@link #NEUTRAL_ROLES}.
     */
    private static final float[] DARK_LADDER = {
        0.137f, 0.50f, 0.184f, 0.71f, 0.220f, 0.92f, 0.160f, 0.63f, 0.268f, 1.15f, 0.234f, 0.96f,
        0.262f, 1.07f, 0.985f, 0.00f, 0.660f, 1.13f, 0.480f, 1.05f, 0.395f, 1.10f,
    };
    /**
     * For example, ON_SURFACE is entry 7, so offsets 14 and 15 hold lightness 0.204 and chroma
     * multiplier 1.20 here, against 0.985 and 0.00 (pure grey) in the dark ladder.
     */
    private static final float[] LIGHT_LADDER = {
        1.000f, 0.00f, 0.973f, 0.35f, 0.943f, 0.55f, 0.988f, 0.20f,
        0.795f, 1.10f, 0.922f, 0.70f, 0.898f, 0.90f, 0.204f, 1.20f,
        0.520f, 1.15f, 0.645f, 1.05f, 0.700f, 1.00f,
    };

    private static final ColorRole[] NEUTRAL_ROLES = {
        ColorRole.BACKGROUND,
        ColorRole.SURFACE,
        ColorRole.SURFACE_RAISED,
        ColorRole.SURFACE_SUNKEN,
        ColorRole.SURFACE_MUTED,
        ColorRole.OUTLINE,
        ColorRole.OUTLINE_STRONG,
        ColorRole.ON_SURFACE,
        ColorRole.ON_SURFACE_MUTED,
        ColorRole.ON_SURFACE_FAINT,
        ColorRole.ICON_INACTIVE,
    };

    private PaletteGenerator() {
    }

    /**
     * Derives and writes the accent stops from the anchor, and, when the palette is generated, every
     * neutral and text role. Locked roles are left untouched.
     *
     * @param theme the theme whose palette to drive; a no-op when it or its palette is null.
     */
    public static void apply(Theme theme) {
        if (theme == null) {
            return;
        }
        ThemePalette palette = theme.getPalette();
        if (palette == null) {
            return;
        }

        // Hue, chroma and lightness come from separate LchColor calls, each returning a plain
        // float, so the shared scratch array is never held across calls.
        Color anchor = theme.getColor();
        float hue = LchColor.hue(anchor);
        float anchorChroma = LchColor.chroma(anchor);

        // Stops are written even for hand-authored palettes, because the early return below skips
        // only neutrals, text and FRIEND.
        applyStops(theme, palette, hue, anchorChroma, LchColor.lightness(anchor));

        if (!palette.generated()) {
            return;
        }

        applyNeutrals(theme, palette, hue, anchorChroma);
        applyTextContrast(theme, palette);

        // The friend accent derives from the primary anchor; preserve manual locks.
        if (!palette.locked(ColorRole.FRIEND)) {
            ColorRole.FRIEND.apply(theme, anchor);
        }
    }

    /**
     * @return {@link ThemePalette.Polarity#LIGHT} when the background's relative luminance is above
     *         the split, otherwise {@link ThemePalette.Polarity#DARK}.
     */
    public static ThemePalette.Polarity suggestPolarity(Theme theme) {
        // A background luminance above 0.35 gives LIGHT, so white (1.0) is LIGHT and black (0) is
        // DARK.
        return LchColor.relativeLuminance(theme.getBackgroundColor()) > POLARITY_LUMINANCE_SPLIT
                ? ThemePalette.Polarity.LIGHT
                : ThemePalette.Polarity.DARK;
    }

    /**
     * Picks a fresh accent within the palette's polarity. A locked accent is left unchanged.
     */
    public static void randomizeAccent(Theme theme, RandomGenerator rng) {
        ThemePalette palette = theme.getPalette();
        if (palette.locked(ColorRole.ACCENT)) {
            return;
        }
        boolean light = palette.polarity() == ThemePalette.Polarity.LIGHT;
        // Three draws come in fixed order (hue, chroma, lightness), so a seeded generator repeats
        // the same accent. With nextFloat in [0, 1), hue falls in [0, 360) and chroma in [0.11,
        // 0.26), and of may cut chroma further to fit sRGB.
        float hue = rng.nextFloat() * FULL_TURN;
        float chroma = lerp(RANDOM_MIN_CHROMA, RANDOM_MAX_CHROMA, rng.nextFloat());
        float lightness = light
                ? lerp(RANDOM_LIGHT_MIN_LIGHTNESS, RANDOM_LIGHT_MAX_LIGHTNESS, rng.nextFloat())
                : lerp(RANDOM_DARK_MIN_LIGHTNESS, RANDOM_DARK_MAX_LIGHTNESS, rng.nextFloat());
        ColorRole.ACCENT.apply(theme, LchColor.of(lightness, chroma, hue, OPAQUE));
    }

    /**
     * @return the contrast ratio between two roles' raw colours.
     */
    public static float contrastOf(Theme theme, ColorRole a, ColorRole b) {
        return LchColor.contrastRatio(a.raw(theme), b.raw(theme));
    }

    private static void applyStops(Theme theme, ThemePalette palette, float hue, float chroma, float lightness) {
        // Harmony offsets are added to the anchor hue and wrapped, e.g. hue 350 with an offset of
        // 30 gives 20. The END stop gets a larger lift and a smaller chroma (+0.053, ×0.92) than
        // MIDDLE (+0.027, ×0.96).
        if (!palette.harmony().drivesStops()) {
            return;
        }
        if (!palette.locked(ColorRole.ACCENT_MIDDLE)) {
            ColorRole.ACCENT_MIDDLE.apply(theme, LchColor.of(lightness + MIDDLE_LIGHTNESS_LIFT,
                    chroma * MIDDLE_CHROMA_SCALE,
                    LchColor.normalizeHue(hue + palette.harmony().middleOffset()), OPAQUE));
        }
        if (!palette.locked(ColorRole.ACCENT_END)) {
            ColorRole.ACCENT_END.apply(theme, LchColor.of(lightness + END_LIGHTNESS_LIFT,
                    chroma * END_CHROMA_SCALE,
                    LchColor.normalizeHue(hue + palette.harmony().endOffset()), OPAQUE));
        }
    }

    private static void applyNeutrals(Theme theme, ThemePalette palette, float hue, float anchorChroma) {
        boolean light = palette.polarity() == ThemePalette.Polarity.LIGHT;
        float[] ladder = light ? LIGHT_LADDER : DARK_LADDER;
        float polarityChroma = light ? LIGHT_CHROMA_FACTOR : DARK_CHROMA_FACTOR;
        // For example, anchor chroma 0.2 with tint 0.5 gives 0.1 for dark, capped to 0.075, and
        // 0.025 for light after the 0.25 factor. Each role then scales this by its ladder
        // multiplier and uses the anchor hue.
        float neutralChroma = Math.min(anchorChroma * palette.tint() * polarityChroma,
                MAX_NEUTRAL_CHROMA);
        for (int index = 0; index < NEUTRAL_ROLES.length; index++) {
            ColorRole role = NEUTRAL_ROLES[index];
            if (palette.locked(role)) {
                continue;
            }
            // The offset comes from the role's position in NEUTRAL_ROLES, so skipping a locked
            // role keeps later roles aligned with their ladder pairs.
            int offset = index * LADDER_STRIDE;
            role.apply(theme, LchColor.of(ladder[offset + LADDER_LIGHTNESS],
                    neutralChroma * ladder[offset + LADDER_CHROMA], hue, OPAQUE));
        }
    }

    private static void applyTextContrast(Theme theme, ThemePalette palette) {
        // ON_SURFACE gets the full target and the others get scaled targets with floors. A target
        // of 7 yields 4.55 muted, 3.15 faint and 3.64 icon, while a target of 4 yields 4.5, 3 and
        // 3.
        Color bg = ColorRole.SURFACE.raw(theme);
        float max = palette.contrastTarget();
        solve(theme, palette, ColorRole.ON_SURFACE, bg, max);
        solve(theme, palette, ColorRole.ON_SURFACE_MUTED, bg, Math.max(MIN_MUTED_CONTRAST, max * MUTED_CONTRAST_SCALE));
        solve(theme, palette, ColorRole.ON_SURFACE_FAINT, bg, Math.max(MIN_FAINT_CONTRAST, max * FAINT_CONTRAST_SCALE));
        solve(theme, palette, ColorRole.ICON_INACTIVE, bg, Math.max(MIN_FAINT_CONTRAST, max * ICON_CONTRAST_SCALE));
    }

    private static void solve(Theme theme, ThemePalette palette, ColorRole role, Color bg, float target) {
        if (palette.locked(role)) {
            return;
        }
        // Starts from the role's current colour, just written by the neutral pass unless locked,
        // so its hue and chroma carry over and only lightness moves when the target is missed.
        role.apply(theme, LchColor.solveContrast(role.raw(theme), bg, target));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
