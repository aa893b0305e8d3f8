/*
 * Resolves a theme's values for one frame of the preview pane. bind stores the theme, a
 * colour-vision lens and a crossfade alpha, and every getter reads those three fields, so bind
 * must come first: the getters dereference the stored theme. Colour getters pass raw colours
 * through simulate, and most also multiply in the crossfade alpha. Geometry, typography and shadow
 * getters scale the theme's values, and the glass getters clamp or cap the theme's glass settings
 * before use.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ColorVision;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

/**
 * Resolves the preview pane's colours, geometry and glass values from one
 * bound theme, passed through a colour-vision simulation and a crossfade
 * alpha.
 *
 * <p>Stateful by design: bind once per frame, then read as many values as
 * needed.
 */
public final class PreviewPalette {

    /**
     * Base strengths for the glass layers, each later scaled by the theme's glass factors and the
     * pane alpha.
     */
    private static final float GLASS_RIM_ALPHA = 0.35F;

    private static final float GLASS_TINT_ALPHA = 0.22F;

    private static final float GLASS_PANE_FILL = 0.55F;

    private static final float GLASS_PANE_OPACITY = 0.98F;

    private static final float GLASS_SPECULAR_ALPHA = 0.18F;

    /**
     * The accent's two interior stops, for a four-corner gradient.
     */
    private static final float GRADIENT_SECOND_STOP = 1F / 3F;
    private static final float GRADIENT_THIRD_STOP = 2F / 3F;

    /**
     * Lower bound for the reference in ratio, below which no division happens.
     */
    private static final float MIN_REFERENCE = 1e-4F;

    private Theme theme;
    private ColorVision vision;
    private float alpha;

    /**
     * Binds a pane for the frame. Returns {@code this} for chaining.
     */
    public PreviewPalette bind(Theme pane, ColorVision lens, float crossfadeAlpha) {
        theme = pane;
        // A null lens falls back to NORMAL, so simulate always has a lens to ask.
        vision = lens == null ? ColorVision.NORMAL : lens;
        // Stored as given, with no clamp, and multiplied into most colour results.
        alpha = crossfadeAlpha;
        return this;
    }

    public Theme theme() {
        return theme;
    }

    public float alpha() {
        return alpha;
    }

    // -- colour --------------------------------------------------------------

    /**
     * The pane's colour for {@code role}, simulated but not faded.
     * Resolves through {@link ColorRole#raw(Theme)}.
     */
    public Color color(ColorRole role) {
        // Resolves through the bound theme, so a swap of the pane changes every colour read
        // afterwards.
        return simulate(role.raw(theme));
    }

    /**
     * {@code role} at {@code extra} × the pane alpha.
     */
    public Color color(ColorRole role, float extra) {
        // Example: pane alpha 0.5 with extra 0.4 gives a colour at 0.2 times its own alpha.
        return color(role).mulAlpha(alpha * extra);
    }

    /**
     * The first accent stop at the pane alpha.
     */
    public Color accent() {
        // Read from the accent gradient's start rather than through ColorRole, then simulated and
        // faded.
        return simulate(theme.getAccent().start()).mulAlpha(alpha);
    }

    /**
     * The accent gradient sampled at {@code t}, at the pane alpha.
     */
    public Color accentStop(float t) {
        return simulate(theme.getAccent().sample(t)).mulAlpha(alpha);
    }

    /**
     * An accent stop without the crossfade alpha.
     */
    public Color rawAccentStop(float t) {
        return simulate(theme.getAccent().sample(t));
    }

    /**
     * {@code role} at the pane alpha.
     */
    public Color opaque(ColorRole role) {
        return color(role).mulAlpha(alpha);
    }

    /**
     * The accent sampled at four evenly spaced stops, one per corner, at
     * the pane alpha.
     */
    public CornerColors accentGradient() {
        // Each stop is simulated on its own, and the pane alpha is applied once to all four
        // corners.
        return CornerColors.of(rawAccentStop(0F), rawAccentStop(GRADIENT_SECOND_STOP),
                rawAccentStop(GRADIENT_THIRD_STOP), rawAccentStop(1F)).mulAlpha(alpha);
    }

    /**
     * Simulation only, no fade - for a colour already resolved (a
     * caller's own).
     */
    public Color simulate(Color c) {
        // An identity lens returns the same colour untouched and skips the simulation call.
        return vision.isIdentity() ? c : vision.simulate(c);
    }

    // -- geometry ------------------------------------------------------------

    /**
     * The role's radius as the pane paints it: the base times the pane's
     * own radius scale.
     */
    public float radius(RadiusRole role) {
        // Example: base 6 with a surface scale of 1.5 gives 9.
        return role.base() * theme.getGeometry().radiusScale(role.surface());
    }

    public CornerRadii round(RadiusRole role) {
        return RadiusFactory.uniform(radius(role));
    }

    public CornerRadii roundTop(RadiusRole role) {
        float r = radius(role);
        // Only the two top corners are rounded, both with the same radius.
        return CornerRadii.top(r, r);
    }

    /**
     * A spacing step in this theme's own rhythm.
     */
    public float space(SpacingStep step) {
        return theme.getSpacing().step(step);
    }

    /**
     * A role's font at the theme's size for it.
     */
    public SizedFont font(TextRole role) {
        // Both the family and the size come from the bound theme's typography for this role.
        return theme.getTypography().family(role).msdf().getFont(theme.getTypography().size(role));
    }

    public float borderThickness() {
        return theme.getGeometry().borderThickness();
    }

    public float dividerAlpha() {
        return theme.getGeometry().dividerAlpha();
    }

    public float shadowSoftness(Elevation level) {
        // The level's softness, scaled by the theme's effect softness relative to RAISED's
        // default. An effect softness equal to RAISED's keeps every level as it is, and double
        // that value doubles them all.
        return theme.getElevation().softness(level) * ratio(theme.getEffects().shadowSoftness(), Elevation.RAISED.softness());
    }

    public float shadowAlpha(Elevation level) {
        // Scaled the same way as softness, then also faded by the pane alpha.
        return theme.getElevation().alpha(level) * ratio(theme.getEffects().shadowAlpha(), Elevation.RAISED.alpha())
                * alpha;
    }

    public float neonFor(SurfaceKind kind) {
        return theme.getEffects().neonIntensity(kind);
    }

    // -- glass ---------------------------------------------------------------

    /**
     * Frost, clamped to [0, 1].
     */
    public float glassFrost() {
        return Math.min(Math.max(theme.getGlass().frost(), 0F), 1F);
    }

    public float glassRefraction() {
        return Math.min(Math.max(theme.getGlass().refraction(), 0F), 1F);
    }

    public float glassFillAlpha() {
        // Example: a fill scale of 2 gives min(1.1, 1) = 1.
        return Math.min(GLASS_PANE_FILL * theme.getGlass().fillAlphaScale(), 1F);
    }

    public float glassPaneOpacity() {
        return Math.min(GLASS_PANE_OPACITY * theme.getGlass().fillAlphaScale(), 1F);
    }

    public Color glassSpecular() {
        // Specular is capped at 1 before scaling, so the highlight never exceeds 0.18 of the pane
        // alpha.
        return color(ColorRole.ON_SURFACE).mulAlpha(alpha * GLASS_SPECULAR_ALPHA
                * Math.min(theme.getGlass().specular(), 1F));
    }

    public Color glassRim() {
        // Capped at 1, then combined with the border alpha scale and the pane alpha.
        float rim = Math.min(theme.getGlass().rimGain(), 1F);
        return color(ColorRole.ON_SURFACE).mulAlpha(alpha * GLASS_RIM_ALPHA * rim
                * theme.getGlass().borderAlphaScale());
    }

    /**
     * The pane's tint plate: the on-surface colour for a non-negative
     * tint, the background colour for a negative one, scaled by the
     * tint's magnitude.
     */
    public Color glassTint() {
        float tint = theme.getGlass().tint();
        // Example: tint -0.5 picks the background colour at alpha × 0.5 × 0.22, that is 0.11 ×
        // alpha.
        return (tint >= 0F ? color(ColorRole.ON_SURFACE) : color(ColorRole.BACKGROUND))
                .mulAlpha(alpha * Math.abs(tint) * GLASS_TINT_ALPHA);
    }

    private static float ratio(float value, float reference) {
        // A reference at or below the bound yields 1, which leaves the scaled value unchanged.
        return reference <= MIN_REFERENCE ? 1F : value / reference;
    }

}
