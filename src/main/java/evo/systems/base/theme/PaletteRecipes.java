/*
 * Cycles a theme through a fixed list of palette recipes, one step per call to next. Each step
 * takes the next recipe in declaration order and writes its harmony and tint into the theme's
 * palette. It then draws a fresh accent from a hue that advances by a fixed angle, with chroma and
 * lightness picked at random within the recipe's ranges. The instance keeps the recipe index and
 * the last hue between calls, and label and describe report that state.
 */
package evo.systems.base.theme;

import evo.util.color.Color;

import java.util.Random;

public final class PaletteRecipes {
    /**
     * Each recipe holds the chroma and lightness ranges the accent is drawn from, plus the tint
     * and harmony written into the palette.
     */
    private enum Recipe {
        VIVID("Vivid", 0.20f, 0.26f, 0.58f, 0.72f, 0.22f, ThemePalette.Harmony.ANALOGOUS),
        SOFT("Soft", 0.08f, 0.14f, 0.62f, 0.76f, 0.14f, ThemePalette.Harmony.ANALOGOUS),
        DUOTONE("Duotone", 0.16f, 0.24f, 0.55f, 0.70f, 0.20f, ThemePalette.Harmony.COMPLEMENT),
        TRIAD("Triad", 0.15f, 0.23f, 0.56f, 0.70f, 0.18f, ThemePalette.Harmony.TRIAD),
        SPLIT("Split", 0.14f, 0.22f, 0.56f, 0.70f, 0.18f, ThemePalette.Harmony.SPLIT),
        MONO("Mono", 0.05f, 0.11f, 0.60f, 0.78f, 0.30f, ThemePalette.Harmony.MONOCHROME);

        private final String label;
        private final float minChroma;
        private final float maxChroma;
        private final float minLightness;
        private final float maxLightness;
        private final float tint;
        private final ThemePalette.Harmony harmony;

        Recipe(String label, float minChroma, float maxChroma, float minLightness,
               float maxLightness, float tint, ThemePalette.Harmony harmony) {
            this.label = label;
            this.minChroma = minChroma;
            this.maxChroma = maxChroma;
            this.minLightness = minLightness;
            this.maxLightness = maxLightness;
            this.tint = tint;
            this.harmony = harmony;
        }
    }

    private static final Recipe[] RECIPES = Recipe.values();
    private static final int OPAQUE = 0xFF;
    private static final float FULL_TURN = 360f;
    private static final float GOLDEN_STEP = 137.508f;
    private static final float LIGHT_LIGHTNESS_DROP = 0.10f;
    private static final String SEPARATOR = " ";

    private final Random random = new Random();
    /**
     * -1 means no step yet; the first next call moves it to 0, so the cycle starts at VIVID and
     * wraps back to it after MONO.
     */
    private int recipeIndex = -1;
    private float hue;

    public String label() {
        // Before any step this reports the first recipe's label.
        return (recipeIndex < 0 ? RECIPES[0] : RECIPES[recipeIndex]).label;
    }

    public String describe() {
        // Gives for example "Triad 138" after a step that left the hue at 137.6, or "Vivid 0"
        // before any step.
        return label() + SEPARATOR + Math.round(hue);
    }

    public void next(Theme theme) {
        if (theme == null) return;

        recipeIndex = (recipeIndex + 1) % RECIPES.length;
        Recipe recipe = RECIPES[recipeIndex];

        ThemePalette palette = theme.getPalette();
        // A palette not yet generated is marked generated and given the polarity PaletteGenerator
        // suggests for this theme, and that polarity decides the lightness drop below.
        if (!palette.generated()) {
            palette = palette
                    .withGenerated(true)
                    .withPolarity(PaletteGenerator.suggestPolarity(theme));
        }

        final ThemePalette tuned = palette
                .withHarmony(recipe.harmony)
                .withTint(recipe.tint)
                .withLockMask(0);
        theme.setPalette(tuned);

        hue = nextHue();
        boolean isLight = tuned.polarity() == ThemePalette.Polarity.LIGHT;
        float chroma = lerp(recipe.minChroma, recipe.maxChroma, random.nextFloat());
        // Light palettes get a darker accent: for MONO with a random draw of 0.5, lightness is
        // 0.69, or 0.59 on a light palette.
        float lightness = lerp(recipe.minLightness, recipe.maxLightness, random.nextFloat())
                - (isLight ? LIGHT_LIGHTNESS_DROP : 0f);

        Color accent = LchColor.of(lightness, chroma, hue, OPAQUE);
        ColorRole.ACCENT.apply(theme, accent);
        // Called last, after both the tuned palette and the accent are on the theme.
        PaletteGenerator.apply(theme);
    }

    private float nextHue() {
        // A hue of 0 or less, as on the first call, starts from a random point on the wheel;
        // otherwise the last hue is advanced by 137.508 degrees and normalized by LchColor.
        float start = hue <= 0f ? random.nextFloat() * FULL_TURN : hue;
        return LchColor.normalizeHue(start + GOLDEN_STEP);
    }

    private static float lerp(float min, float max, float t) {
        return min + (max - min) * t;
    }
}
