/*
 * Exposes the HUD's metrics as static getters that re-read the active theme on every call, so no
 * value is held between frames. Radii, border strokes, divider alpha, shadow values and animation
 * speed come from ThemeResolver.current(). Spacing steps, fonts, text sizes, row scale and
 * per-elevation shadows come from ResolvedTheme.current(). A few getters derive their result:
 * fixed fractions of the border thickness, ratios of the live shadow values to the baked
 * constants, and durations divided by the floored speed.
 */
package evo.systems.base.modules.hud;

import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.ThemeResolver;

/**
 * The HUD module's live, theme-driven metric layer. Every geometric value a hud module draws
 * with is read through the current theme on every call, so a theme change shows up the next
 * frame.
 *
 * <p>The animation driver is read through the raw {@link ThemeResolver} rather than
 * {@link ResolvedTheme}: speed scales a duration instead of feeding a colour.
 */
public final class HudMetrics {

    // ───────────────────── corner radii ─────────────────────
    public static final float RADIUS_PANEL = 4f;
    public static final float RADIUS_PANEL_LG = 8f;
    public static final float RADIUS_INNER = 3f;
    public static final float RADIUS_CHIP = 3f;

    // ───────────────────── spacing ─────────────────────
    public static final float PAD = 5f;
    public static final float PAD_INNER = 4f;
    public static final float GAP = 4f;
    public static final float HEADER_H = 12f;
    public static final float HEADER_PAD = 5f;
    public static final float HEADER_GAP = 3f;

    // ───────────────────── neutrals ─────────────────────
    public static final float HEADER_TRAILING_ALPHA = 0.5f;
    public static final float ACCENT_THICKNESS = 1.5f;

    // ───────────────────── elevation ─────────────────────
    public static final float SHADOW_SOFT = 8f;
    /**
     * This is the divisor of shadowAlphaScale, and SHADOW_SOFT is the divisor of shadowSoftScale,
     * so a theme whose live values equal these constants yields scales of exactly 1.
     */
    public static final float SHADOW_ALPHA = 0.16f;

    // ───────────────────── motion durations (ms) ─────────────────────

    public static final int ANIM_FAST = 150;
    /**
     * These are base durations in milliseconds; passed through animDuration they shrink as the
     * theme speed rises, so ANIM_MED at speed 2 becomes 125 ms.
     */
    public static final int ANIM_MED = 250;
    public static final int ANIM_SLOW = 350;

    /**
     * Floor for the speed divisor so a degenerate {@code 0} never divides animations to infinity.
     */
    private static final float MIN_ANIMATION_SPEED = 0.05f;

    /**
     * Multipliers of the live border thickness used by borderRim, borderHairline and borderFine;
     * with a thickness of 1 they give 0.5, 0.1 and 0.5.
     */
    private static final float RIM_RATIO = 0.5f;
    private static final float HAIRLINE_RATIO = 0.1f;
    private static final float FINE_RATIO = 0.5f;

    private HudMetrics() {
    }

    // ── corners & borders ──
    public static float radiusPanel() {
        return ThemeResolver.current().radiusPanel();
    }

    public static float radiusPanelLarge() {
        return ThemeResolver.current().radiusPanelLarge();
    }

    public static float radiusInner() {
        return ThemeResolver.current().radiusInner();
    }

    public static float radiusChip() {
        return ThemeResolver.current().radiusChip();
    }

    public static float borderThickness() {
        return ThemeResolver.current().borderThickness();
    }

    public static float borderFine() {
        // Half the live border thickness, for example 0.5 when the theme sets 1; like rim and
        // hairline it keeps a positive sign.
        return FINE_RATIO * ThemeResolver.current().borderThickness();
    }

    // Derived stroke weights (not named theme roles); each is a fixed fraction of the panel
    // border thickness, so tuning that one value re-scales every stroke at once. Rim and hairline
    // keep the sign of the border thickness.
    public static float borderRim() {
        return RIM_RATIO * ThemeResolver.current().borderThickness();
    }

    public static float borderHairline() {
        return HAIRLINE_RATIO * ThemeResolver.current().borderThickness();
    }

    public static float dividerAlpha() {
        return ThemeResolver.current().dividerAlpha();
    }

    // ── elevation ──
    public static float shadowSoft() {
        return ThemeResolver.current().shadowSoftness();
    }

    public static float shadowAlpha() {
        return ThemeResolver.current().shadowAlpha();
    }

    // The numeric shadow scales — how far the live soft/alpha have diverged from their baked
    // defaults, computed here once so no module divides by the constant itself.
    public static float shadowSoftScale() {
        // Returns 1 at the default softness, and a theme softness of 12 gives 12 / 8 = 1.5. The
        // divisor is a nonzero constant, so this never divides by zero whatever the theme sets.
        return ThemeResolver.current().shadowSoftness() / SHADOW_SOFT;
    }

    public static float shadowAlphaScale() {
        return ThemeResolver.current().shadowAlpha() / SHADOW_ALPHA;
    }

    // ── motion driver ──
    // Animation speed has no theme token — it scales a duration, not a colour — so it is read
    // through the resolver. The floor keeps the divisor non-degenerate; a zero speed then reads as
    // MIN_ANIMATION_SPEED, never INF.
    public static float animationSpeed() {
        return Math.max(ThemeResolver.current().animationSpeed(), MIN_ANIMATION_SPEED);
    }

    public static int animDuration(int baseMs) {
        // Divides by the floored speed and rounds to the nearest millisecond. 250 ms at speed 2
        // gives 125 and at 0.5 gives 500, while a theme speed of 0 is floored to 0.05 and gives
        // 5000.
        return Math.round(baseMs / animationSpeed());
    }

    // ── spacing ──
    /**
     * The live value of one spacing step, in unscaled pixels.
     */
    public static float space(SpacingStep step) {
        return ResolvedTheme.current().spacing(step);
    }

    /**
     * The interior pad every module shares.
     */
    public static float pad() {
        return space(SpacingStep.MD);
    }

    /**
     * padInner and gap both resolve to the SM step, just as pad and headerPad share MD, so each
     * pair changes together when the theme retunes that step.
     */
    public static float padInner() {
        return space(SpacingStep.SM);
    }

    public static float gap() {
        return space(SpacingStep.SM);
    }

    public static float headerHeight() {
        return space(SpacingStep.XXL);
    }

    public static float headerPad() {
        return space(SpacingStep.MD);
    }

    public static float headerGap() {
        return space(SpacingStep.XS);
    }

    // ── typography & motion, by role ──
    /** The row-compactness scale the HUD's fixed-pixel laws are multiplied by. */
    public static float rowScale() {
        return ResolvedTheme.current().rowScale();
    }

    public static SizedFont font(TextRole role) {
        return ResolvedTheme.current().font(role);
    }

    public static float textSize(TextRole role) {
        return ResolvedTheme.current().textSize(role);
    }

    // ── surface elevation, by kind ──
    public static float shadowSoftness(Elevation elevation) {
        // The per-elevation variants resolve through ResolvedTheme, separately from the
        // no-argument shadowSoft and shadowAlpha above, which read ThemeResolver.
        return ResolvedTheme.current().shadowSoftness(elevation);
    }

    public static float shadowAlpha(Elevation elevation) {
        return ResolvedTheme.current().shadowAlpha(elevation);
    }

    public static int motion(MotionRole role) {
        // Returns the resolved theme's duration for the role as is; unlike animDuration it does
        // not divide by animationSpeed.
        return ResolvedTheme.current().duration(role);
    }

}
