/*
 * Builds the fixed set of style rows for each token tab and hands them out through rowsFor. Each
 * row is a StyleGroup of StyleVariant tiles. Each tile pairs an apply action that rewrites part of
 * a Theme with an active test that recognises that look in a Theme, usually by comparing one or
 * two numbers within a tolerance. Factory helpers such as corner or tempo take a label, a
 * description, some values and a position, and capture those values in both lambdas. The map is
 * created on the first rowsFor call and reused afterwards, so every caller shares the same
 * variants.
 */
package evo.systems.base.theme.style;

import evo.systems.base.theme.FontFamily;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.SpacingDensity;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeBackdrop;
import evo.systems.base.theme.ThemePalette;
import evo.systems.base.theme.ThemeTypography;
import evo.systems.base.theme.token.TokenGroup;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class StyleCatalog {
    /**
     * Coarse tolerance, used for corner radius scale and neon intensity. The corner scales 0, 1,
     * 1.3 and 2 sit at least 0.3 apart, so at most one corner tile can match a given scale.
     */
    private static final float MATCH_EPSILON = 0.06f;
    /**
     * Tolerance for most other rows. With outline thicknesses 0.5, 1, 1.6 and 2.4, or divider
     * alphas 0, 0.16 and 0.38, a value read back from the theme matches at most one tile.
     */
    private static final float FINE_EPSILON = 0.015f;

    private static final String ROW_CORNERS = "Corners";
    private static final String ROW_OUTLINE = "Outline";
    private static final String ROW_DIVIDERS = "Dividers";
    private static final String ROW_ELEVATION = "Elevation";
    private static final String ROW_GLOW = "Glow";
    private static final String ROW_SWEEP = "Running highlight";
    private static final String ROW_MATERIAL = "Material";
    private static final String ROW_TEMPO = "Tempo";
    private static final String ROW_TEXT_SIZE = "Text size";
    private static final String ROW_PAIRING = "Font pairing";
    private static final String ROW_DENSITY = "Density";
    private static final String ROW_BREATHING = "Breathing room";
    private static final String ROW_PATTERN = "Pattern";
    private static final String ROW_STRENGTH = "Strength";
    private static final String ROW_POLARITY = "Base";

    /**
     * Filled lazily by rowsFor and stays null until the first request.
     */
    private static Map<TokenGroup, List<StyleGroup>> registry;

    private StyleCatalog() {}

    /** Rows shown on the given tab, in display order. */
    public static List<StyleGroup> rowsFor(TokenGroup group) {
        // Built once on first use and returned as the same lists afterwards. The variants' lambdas
        // capture only preset values, never a theme, so they can be reused with any theme.
        if (registry == null) registry = build();
        // A tab with no entry gets an empty immutable list rather than null, so callers can
        // iterate without a check.
        return registry.getOrDefault(group, List.of());
    }

    private static Map<TokenGroup, List<StyleGroup>> build() {
        // The order of the lists inside each put is the display order of the rows on that tab.
        Map<TokenGroup, List<StyleGroup>> map = new EnumMap<>(TokenGroup.class);
        map.put(TokenGroup.COLOUR, List.of(polarity()));
        map.put(TokenGroup.MATERIAL, List.of(material(), glow(), sweep()));
        map.put(TokenGroup.SHAPE, List.of(corners(), outline(), elevation(), dividers()));
        map.put(TokenGroup.LAYOUT, List.of(textSize(), pairing(), density(), breathing()));
        map.put(TokenGroup.MOTION, List.of(tempo()));
        map.put(TokenGroup.BACKDROP, List.of(pattern(), strength()));
        return map;
    }

    // --- Shape -------------------------------------------------------------

    private static StyleGroup corners() {
        List<StyleVariant> v = new ArrayList<>();
        // The first float is the radius scale, which is also the tile strength and the only value
        // isActive checks. The second is the squircle exponent, which is applied but never
        // compared.
        v.add(corner("Sharp", "Square corners everywhere", 0f, 3f, 0));
        v.add(corner("Round", "The stock rounding", 1f, 3f, 1));
        v.add(corner("Squircle", "Rounder, with a flatter shoulder", 1.3f, 5f, 2));
        v.add(corner("Pill", "Fully rounded ends", 2f, 2.5f, 3));
        // The column count equals the tile count, as in every row except the pattern row.
        return new StyleGroup(ROW_CORNERS, v, v.size());
    }

    private static StyleVariant corner(String label, String desc, float scale, float squircle, int index) {
        // Radius scale and squircle exponent change together in one geometry update. A theme whose
        // scale is within MATCH_EPSILON of this tile counts as this corner style even if its
        // exponent differs.
        return new StyleVariant(label, desc, StyleVariant.Preview.CORNER, scale, index,
                t -> t.setGeometry(t.getGeometry().withRadiusScale(scale).withSquircleExponent(squircle)),
                t -> near(t.getGeometry().radiusScale(), scale, MATCH_EPSILON));
    }

    private static StyleGroup outline() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(outline("Hairline", "Almost invisible edges", 0.5f, 0));
        v.add(outline("Thin", "The stock outline", 1f, 1));
        v.add(outline("Medium", "Clearly drawn edges", 1.6f, 2));
        v.add(outline("Bold", "Heavy, poster-like edges", 2.4f, 3));
        return new StyleGroup(ROW_OUTLINE, v, v.size());
    }

    private static StyleVariant outline(String label, String desc, float thickness, int index) {
        // Only border thickness changes; the other geometry fields keep the values the theme
        // already had.
        return new StyleVariant(label, desc, StyleVariant.Preview.BORDER, thickness, index,
                t -> t.setGeometry(t.getGeometry().withBorderThickness(thickness)),
                t -> near(t.getGeometry().borderThickness(), thickness, FINE_EPSILON));
    }

    private static StyleGroup dividers() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(divider("None", "No separator lines", 0f, 0));
        v.add(divider("Faint", "The stock separators", 0.16f, 1));
        v.add(divider("Clear", "Separators you notice", 0.38f, 2));
        return new StyleGroup(ROW_DIVIDERS, v, v.size());
    }

    private static StyleVariant divider(String label, String desc, float alpha, int index) {
        // Divider alpha doubles as the tile strength, so None reports 0 and Clear reports 0.38.
        return new StyleVariant(label, desc, StyleVariant.Preview.DIVIDER, alpha, index,
                t -> t.setGeometry(t.getGeometry().withDividerAlpha(alpha)),
                t -> near(t.getGeometry().dividerAlpha(), alpha, FINE_EPSILON));
    }

    // --- Elevation ---------------------------------------------------------

    private static StyleGroup elevation() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(depth("Flat", "No shadows at all", 0f, 0f, 0f, 1f, 0f, 0));
        v.add(depth("Soft", "A quiet shadow under every card", 6f, 0.10f, 0f, 1f, 0.8f, 1));
        v.add(depth("Lifted", "Cards float and rise on hover", 10f, 0.20f, 1f, 1.1f, 1.1f, 2));
        v.add(depth("Dramatic", "Deep, heavy shadows", 18f, 0.38f, 2f, 1.35f, 1.4f, 3));
        return new StyleGroup(ROW_ELEVATION, v, v.size());
    }

    /**
     * Arguments after desc are shadow softness, shadow alpha, hover lift, backdrop elevation scale
     * and selection elevation scale. Shadow alpha also becomes the tile strength.
     */
    private static StyleVariant depth(String label, String desc, float softness, float alpha,
                                      float hoverLift, float backdropScale, float selectScale, int index) {
        // Softness gets a wider tolerance than alpha. The preset softness values 0, 6, 10 and 18
        // lie at least 4 apart, so a tolerance of about 1.2 still tells them apart, while alpha
        // uses FINE_EPSILON.
        return new StyleVariant(label, desc, StyleVariant.Preview.DEPTH, alpha, index,
                t -> {
                    // Effects and elevation are written in two separate updates. The active test
                    // checks only the effects half, so a theme with a matching shadow but
                    // different elevation scales still shows this tile as active.
                    t.setEffects(t.getEffects().withShadow(softness, alpha).withHoverLift(hoverLift));
                    t.setElevation(t.getElevation().withScale(backdropScale, selectScale));
                },
                t -> near(t.getEffects().shadowAlpha(), alpha, FINE_EPSILON)
                        && near(t.getEffects().shadowSoftness(), softness, 1.1999999f));
    }

    // --- Effects -----------------------------------------------------------

    private static StyleGroup glow() {
        List<StyleVariant> v = new ArrayList<>();
        // neon, rimSpread, activeAlpha, activeSpread, textAlpha, textSpread,
        // rimAlpha, rimWidth, rimBrightness
        v.add(glow("Off", "No rim or halo at all", 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0));
        // Values follow the parameter order listed above, which is not the order withRim receives
        // them in. rimBrightness falls from Subtle to Blaze while every other value grows.
        v.add(glow("Subtle", "A hint of light on edges", 0.35f, 2.5f, 0.30f, 2.0f, 0.10f, 2.0f, 0.10f, 0.06f, 1.4f, 1));
        v.add(glow("Neon", "Bright rims and glowing toggles", 0.8f, 5f, 0.55f, 4.0f, 0.22f, 3.0f, 0.25f, 0.10f, 1.0f, 2));
        v.add(glow("Blaze", "Everything burns", 1.4f, 9f, 0.90f, 7.0f, 0.40f, 5.0f, 0.40f, 0.20f, 0.7f, 3));
        return new StyleGroup(ROW_GLOW, v, v.size());
    }

    private static StyleVariant glow(String label, String desc, float neon,
                                     float rimSpread, float activeAlpha, float activeSpread, float textAlpha,
                                     float textSpread, float rimAlpha,
                                     float rimWidth, float rimBrightness, int index) {
        // Neon intensity is both the tile strength and the only match key, so a theme with equal
        // neon but different rim or text glow still marks this tile active. withRim receives neon,
        // rimSpread, rimBrightness, rimAlpha, rimWidth in that order.
        return new StyleVariant(label, desc, StyleVariant.Preview.GLOW, neon, index,
                t -> t.setEffects(t.getEffects()
                        .withRim(neon, rimSpread, rimBrightness, rimAlpha, rimWidth)
                        .withActiveGlow(activeAlpha, activeSpread)
                        .withTextGlow(textSpread, textAlpha)),
                t -> near(t.getEffects().neonIntensity(), neon, MATCH_EPSILON));
    }

    private static StyleGroup sweep() {
        List<StyleVariant> v = new ArrayList<>();
        // Arguments after desc are sweep speed, highlight length and intensity. Off still carries
        // a length of 0.28, while its speed and intensity are 0.
        v.add(sweep("Off", "Borders stay still", 0f, 0.28f, 0f, 0));
        v.add(sweep("Slow", "A highlight drifts around the border", 0.35f, 0.30f, 0.6f, 1));
        v.add(sweep("Fast", "A quick spark laps the border", 0.9f, 0.22f, 1.0f, 2));
        return new StyleGroup(ROW_SWEEP, v, v.size());
    }

    private static StyleVariant sweep(String label, String desc, float speed, float length, float intensity, int index) {
        // The tile shows intensity as its strength, but matching uses speed, so Off is recognised
        // by a speed of 0 whatever the intensity.
        return new StyleVariant(label, desc, StyleVariant.Preview.SWEEP, intensity, index,
                t -> t.setEffects(t.getEffects().withSweep(speed, length, intensity)),
                t -> near(t.getEffects().sweepSpeed(), speed, FINE_EPSILON));
    }

    // --- Glass -------------------------------------------------------------

    private static StyleGroup material() {
        List<StyleVariant> v = new ArrayList<>();
        // Argument groups after desc are frost, refraction and dispersion; surface alpha and
        // blend; highlight and tint; then tint alpha, bevel depth, bevel softness and material
        // depth.
        v.add(material("Solid", "No transparency, flat panels",
                0.0f, 0.0f, 0.0f,  1.0f, 1.0f,  0.0f, 0.0f,
                0.0f, 0.0f, 0.6f, 0.72f, 0));
        v.add(material("Frosted", "Blurred, milky panes",
                0.60f, 0.10f, 0.0f,  0.9f, 1.0f,  0.30f, 0.0f,
                0.3f, 0.2f, 1.0f, 0.80f, 1));
        v.add(material("Clear", "Thin glass that bends the world",
                0.15f, 0.35f, 0.05f,  0.55f, 1.1f,  0.50f, 0.15f,
                0.25f, 0.3f, 1.2f, 0.60f, 2));
        v.add(material("Liquid", "Thick glass with a wet edge",
                0.35f, 0.60f, 0.10f,  0.7f, 1.2f,  0.90f, 0.35f,
                0.50f, 0.5f, 1.6f, 0.85f, 3));
        return new StyleGroup(ROW_MATERIAL, v, v.size());
    }

    private static StyleVariant material(String label, String desc, float frost, float refraction,
                                         float dispersion, float surfaceAlpha, float surfaceBlend,
                                         float highlight, float tint, float tintAlpha,
                                         float bevelDepth, float bevelSoft, float materialDepth,
                                         int index) {
        // Each with-call builds on the previous result, but bevelWidth and lightAngle are read
        // from the theme's current glass, so those two survive a material change. Matching
        // compares only frost and refraction, and each preset differs in at least one of them; for
        // example, Solid is 0/0 and Frosted is 0.6/0.1.
        return new StyleVariant(label, desc, StyleVariant.Preview.GLASS, surfaceAlpha, index,
                t -> t.setGlass(t.getGlass()
                        .withOptics(frost, refraction, dispersion)
                        .withSurfaceAlpha(surfaceAlpha, surfaceBlend)
                        .withBevel(bevelDepth, t.getGlass().bevelWidth(), bevelSoft)
                        .withMaterial(materialDepth, highlight, t.getGlass().lightAngle(), tint, tintAlpha)),
                t -> near(t.getGlass().frost(), frost, FINE_EPSILON)
                        && near(t.getGlass().refraction(), refraction, FINE_EPSILON));
    }

    // --- Motion ------------------------------------------------------------

    private static StyleGroup tempo() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(tempo("Instant", "Almost no animation", 2.5f, 0));
        v.add(tempo("Snappy", "Quick and businesslike", 1.5f, 1));
        v.add(tempo("Smooth", "The stock timing", 1.0f, 2));
        v.add(tempo("Cinematic", "Slow, deliberate motion", 0.6f, 3));
        return new StyleGroup(ROW_TEMPO, v, v.size());
    }

    private static StyleVariant tempo(String label, String desc, float speed, int index) {
        // Animation speed is also the tile strength, so Instant reports 2.5, the largest value in
        // the row.
        return new StyleVariant(label, desc, StyleVariant.Preview.MOTION, speed, index,
                t -> t.setEffects(t.getEffects().withAnimationSpeed(speed)),
                t -> near(t.getEffects().animationSpeed(), speed, FINE_EPSILON));
    }

    // --- Layout ------------------------------------------------------------

    private static StyleGroup textSize() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(textScale("Small", "Denser text everywhere", 0.85f, 0));
        v.add(textScale("Normal", "The stock text size", 1.00f, 1));
        v.add(textScale("Large", "Easier to read", 1.15f, 2));
        v.add(textScale("Huge", "Maximum legibility", 1.30f, 3));
        return new StyleGroup(ROW_TEXT_SIZE, v, v.size());
    }

    private static StyleVariant textScale(String label, String desc, float scale, int index) {
        // Only the typography scale changes, so font families chosen in the pairing row are kept.
        // The Stock pairing, however, replaces the whole typography and can therefore reset this
        // value.
        return new StyleVariant(label, desc, StyleVariant.Preview.TEXT_SCALE, scale, index,
                t -> t.setTypography(t.getTypography().withScale(scale)),
                t -> near(t.getTypography().scale(), scale, FINE_EPSILON));
    }

    /** Single row of four fixed heading/body pairings. */
    private static StyleGroup pairing() {
        List<StyleVariant> v = new ArrayList<>();
        // Stock swaps in the theme's default typography object as a whole, so any text size chosen
        // in the Text size row is replaced by the default's scale too.
        v.add(pairing("Stock", "The shipped pairing", 0,
                t -> t.setTypography(t.getDefaultTypography())));
        v.add(pairing("Strong", "Bold headings over medium body", 1,
                t -> applyFamilies(t, FontFamily.BOLD, FontFamily.MEDIUM)));
        v.add(pairing("Rounded", "Rounded type throughout", 2,
                t -> applyFamilies(t, FontFamily.ROUND_BOLD, FontFamily.ROUND_BOLD)));
        v.add(pairing("Light", "Regular weight everywhere", 3,
                t -> applyFamilies(t, FontFamily.SEMIBOLD, FontFamily.REGULAR)));
        return new StyleGroup(ROW_PAIRING, v, v.size());
    }

    private static StyleVariant pairing(String label, String desc, int index, Consumer<Theme> apply) {
        // The index doubles as the strength value. A tile is active when pairingIndex returns this
        // same index.
        return new StyleVariant(label, desc, StyleVariant.Preview.FONT, index, index,
                apply, t -> pairingIndex(t) == index);
    }

    /** Heading roles take the display family; all other roles except icons take the body family. */
    private static void applyFamilies(Theme theme, FontFamily display, FontFamily body) {
        // Starts from the theme's current typography, so scale and the icon family stay as they
        // are. Each withFamily result feeds the next iteration.
        ThemeTypography t = theme.getTypography();
        for (TextRole role : TextRole.values()) {
            // Icons keep whatever family they already had.
            if (role == TextRole.ICON) continue;
            t = t.withFamily(role, isHeading(role) ? display : body);
        }
        // Written back once after the loop, so the theme never holds a partly applied pairing.
        theme.setTypography(t);
    }

    private static boolean isHeading(TextRole role) {
        // Five roles count as headings, including LABEL_STRONG and NUMERIC. Every other role
        // except icons is treated as body.
        return role == TextRole.DISPLAY || role == TextRole.TITLE || role == TextRole.HEADING
                || role == TextRole.LABEL_STRONG || role == TextRole.NUMERIC;
    }

    /**
     * Only HEADING and BODY are compared, so differences in other roles are not seen. Returns -1
     * when the pair matches no tile, which leaves every pairing tile inactive.
     */
    private static int pairingIndex(Theme theme) {
        FontFamily heading = theme.getTypography().family(TextRole.HEADING);
        FontFamily body = theme.getTypography().family(TextRole.BODY);
        FontFamily heading0 = theme.getDefaultTypography().family(TextRole.HEADING);
        FontFamily body0 = theme.getDefaultTypography().family(TextRole.BODY);

        // Checked first, so if the default pair equals one of the fixed pairs (for example, BOLD
        // over MEDIUM), Stock wins and tile 1 is never reported active.
        if (heading == heading0 && body == body0) return 0;
        if (heading == FontFamily.BOLD && body == FontFamily.MEDIUM) return 1;
        if (heading == FontFamily.ROUND_BOLD && body == FontFamily.ROUND_BOLD) return 2;
        if (heading == FontFamily.SEMIBOLD && body == FontFamily.REGULAR) return 3;
        return -1;
    }

    private static StyleGroup density() {
        // Tiles follow the enum's declaration order, and index counts them from 0.
        int index = 0;
        List<StyleVariant> v = new ArrayList<>();
        for (SpacingDensity d : SpacingDensity.values()) {
            v.add(densityVariant(d, index++));
        }
        return new StyleGroup(ROW_DENSITY, v, v.size());
    }

    private static StyleVariant densityVariant(SpacingDensity density, int index) {
        // Every density tile shares one description. Strength comes from the density's
        // spacingScale, and matching compares the enum constant directly instead of a float.
        return new StyleVariant(density.label(), "Row height and padding preset",
                StyleVariant.Preview.DENSITY, density.spacingScale(), index,
                t -> t.setSpacing(t.getSpacing().withDensity(density)),
                t -> t.getSpacing().density() == density);
    }

    private static StyleGroup breathing() {
        List<StyleVariant> v = new ArrayList<>();
        v.add(spacing("Tight", "Everything sits closer together", 0.85f, 0));
        v.add(spacing("Normal", "The stock spacing", 1.00f, 1));
        v.add(spacing("Airy", "Generous gaps", 1.20f, 2));
        return new StyleGroup(ROW_BREATHING, v, v.size());
    }

    private static StyleVariant spacing(String label, String desc, float scale, int index) {
        // This scale is set independently of the density preset: apply changes only the scale, and
        // matching is within FINE_EPSILON of 0.85, 1.00 or 1.20.
        return new StyleVariant(label, desc, StyleVariant.Preview.SPACING, scale, index,
                t -> t.setSpacing(t.getSpacing().withScale(scale)),
                t -> near(t.getSpacing().scale(), scale, FINE_EPSILON));
    }

    // --- Backdrop ----------------------------------------------------------

    /**
     * One tile per backdrop mode. How strong the pattern is gets chosen in
     * the separate strength row.
     */
    private static StyleGroup pattern() {
        // One tile per backdrop mode, labelled through pretty, with strength 0 and the mode's
        // position as index.
        List<StyleVariant> v = new ArrayList<>();
        ThemeBackdrop.Mode[] modes = ThemeBackdrop.Mode.values();
        for (int i = 0; i < modes.length; i++) {
            ThemeBackdrop.Mode mode = modes[i];
            v.add(new StyleVariant(pretty(mode.name()), "Animated shader behind the window",
                    StyleVariant.Preview.BACKDROP, 0f, i,
                    t -> {
                        // Snapshot of the current backdrop; its speed and scale carry over
                        // unchanged into the new one.
                        ThemeBackdrop prev = t.getBackdrop();
                        // Turning a pattern on should produce a visible one, not a
                        // zero-intensity pattern that only appears to do nothing.
                        float intensity = mode == ThemeBackdrop.Mode.NONE || prev.intensity() > 0f
                                ? prev.intensity()
                                : 0.5f;
                        // Example: with a previous intensity of 0, any mode other than NONE gets
                        // 0.5, which the Strength row then shows as Medium. NONE, or any nonzero
                        // intensity, keeps the previous value, so 0.25 stays Subtle.
                        t.setBackdrop(new ThemeBackdrop(mode, intensity, prev.speed(), prev.scale()));
                    },
                    t -> t.getBackdrop().mode() == mode));
        }
        // The column count is fixed at 3 instead of the tile count used by the other rows.
        return new StyleGroup(ROW_PATTERN, v, 3);
    }

    private static StyleGroup strength() {
        List<StyleVariant> v = new ArrayList<>();
        // Choosing Off only sets intensity to 0 and leaves the mode alone, so the Pattern row
        // still shows the chosen mode as active.
        v.add(intensity("Off", "Pattern hidden", 0.0f, 0));
        v.add(intensity("Subtle", "Barely there", 0.25f, 1));
        v.add(intensity("Medium", "Clearly visible", 0.5f, 2));
        v.add(intensity("Strong", "Front and centre", 0.85f, 3));
        return new StyleGroup(ROW_STRENGTH, v, v.size());
    }

    private static StyleVariant intensity(String label, String desc, float value, int index) {
        // Only intensity changes; mode, speed and scale stay as the theme had them.
        return new StyleVariant(label, desc, StyleVariant.Preview.INTENSITY, value, index,
                t -> t.setBackdrop(t.getBackdrop().withIntensity(value)),
                t -> near(t.getBackdrop().intensity(), value, FINE_EPSILON));
    }

    // --- Colour ------------------------------------------------------------

    /**
     * A base is a generated palette: picking one turns on palette generation
     * with that polarity and regenerates the colours from the accent.
     */
    private static StyleGroup polarity() {
        List<StyleVariant> v = new ArrayList<>();
        int index = 0;
        // One tile per polarity constant, in declaration order, labelled through pretty.
        for (ThemePalette.Polarity p : ThemePalette.Polarity.values()) {
            v.add(new StyleVariant(pretty(p.name()), "Generate dark or light surfaces from the accent",
                    StyleVariant.Preview.POLARITY, 0f, index++,
                    t -> {
                        // The generated flag and the new polarity are stored on the theme before
                        // PaletteGenerator.apply is called with it. The active test needs both, so
                        // a hand-built palette with the same polarity but generated off marks no
                        // base tile.
                        t.setPalette(t.getPalette().withGenerated(true).withPolarity(p));
                        PaletteGenerator.apply(t);
                    },
                    t -> t.getPalette().generated() && t.getPalette().polarity() == p));
        }
        return new StyleGroup(ROW_POLARITY, v, v.size());
    }

    // --- helpers -----------------------------------------------------------

    private static boolean near(float value, float target, float epsilon) {
        // The bound is inclusive: a difference exactly equal to epsilon still counts as a match.
        return Math.abs(value - target) <= epsilon;
    }

    private static String pretty(String enumName) {
        // Turns an enum name into a label, so ROUND_BOLD becomes "Round bold". Lower-casing uses
        // the root locale so the result does not depend on the default locale. Enum names are
        // never empty, so charAt(0) always has a character.
        String s = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
