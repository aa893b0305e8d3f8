/*
 * Draws the HUD's chrome: acrylic surfaces with shadows, section dividers, headers, table-row
 * shading, progress tracks, value/unit sections and sparkline graphs. It also supplies the
 * matching fonts, colours and sizes. Sizes and tones are fetched from HudMetrics and the resolved
 * theme at draw time, while the ratios between them are fixed constants here. Measuring and
 * drawing come in pairs: headerWidth and sectionWidth measure what header and section later draw.
 * divider and section return the next x, so a module can chain figures left to right.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeResolver;
import evo.util.color.Color;

import net.minecraft.util.Mth;

/**
 * The HUD surface language. Every chrome figure routes through {@link HudMetrics}' live theme
 * seam; this class owns only the <em>proportions between those figures</em> — the header balance,
 * section layout, graph gap and ink fades — which scale with whatever the theme sets.
 */
public final class HudStyle {

    /**
     * Unscaled height of a detail bar; barHeight multiplies it by the theme's row scale, so a
     * scale of 0.8 gives 18 × 0.8 = 14.4.
     */
    public static final float BAR_BASE_HEIGHT = 18f;

    // Table tuning — stroke weights and the alpha scalar, kept symbolic so no fraction reads as a
    // bare literal.
    private static final float DIVIDER_WIDTH = 0.6f;
    private static final float DIVIDER_INSET = 4f;
    private static final float ICON_TEXT_GAP = 3f;
    private static final float GRAPH_BAR_GAP = 0.8f;
    private static final float GRAPH_MIN_BAR = 0.6f;
    /**
     * Converts a 0–255 colour alpha into the 0–1 opacity that surface takes; a base alpha of 128
     * becomes about 0.5.
     */
    private static final float ALPHA_SCALE = 255f;
    /**
     * Header band height before row scaling; headerHeight returns 18 × rowScale.
     */
    private static final float HEADER_BASE_HEIGHT = 18f;
    private static final float ROW_INSET = 2f;
    private static final float ROW_SHADE_ALPHA = 0.05f;
    private static final float PROGRESS_HEIGHT = 1.4f;

    // The gauge ramp: a 3-stop red → yellow → green lerp a data-reading module can route a live
    // fraction (health, energy) through so the readout reads at a glance.
    private static final Color GAUGE_GOOD = new Color(94, 200, 120, 255);   // #5EC878
    private static final Color GAUGE_WARN = new Color(232, 186, 74, 255);   // #E8BA4A
    private static final Color GAUGE_BAD = new Color(228, 92, 92, 255);     // #E45C5C
    /**
     * The fraction where the ramp switches segments; healthColor stretches each half into a full
     * 0–1 lerp parameter.
     */
    private static final float GAUGE_MIDPOINT = 0.5f;

    private HudStyle() {
    }

    /** Green — full / healthy. */
    public static Color gaugeGood() { return GAUGE_GOOD; }
    /** Amber — mid / warning. */
    public static Color gaugeWarn() { return GAUGE_WARN; }
    /** Red — low / critical. */
    public static Color gaugeBad() { return GAUGE_BAD; }

    /** Health tone across a 0–1 fraction: red at empty, amber mid, green full. */
    public static Color healthColor(float health) {
        // Clamping first pins out-of-range input to an end colour: -0.2 gives GAUGE_BAD and 1.5
        // gives GAUGE_GOOD.
        float clamped = Mth.clamp(health, 0f, 1f);
        if (clamped < GAUGE_MIDPOINT) {
            // Lower half: 0.25 / 0.5 = 0.5, a halfway blend of red and amber.
            return Color.lerp(GAUGE_BAD, GAUGE_WARN, clamped / GAUGE_MIDPOINT);
        }
        // Upper half: 0.75 maps to (0.75 - 0.5) / 0.5 = 0.5, halfway from amber to green; exactly
        // 0.5 lands here and gives pure amber.
        return Color.lerp(GAUGE_WARN, GAUGE_GOOD, (clamped - GAUGE_MIDPOINT) / GAUGE_MIDPOINT);
    }

    /** Height of a detail bar, scaled by the row-compactness scale. */
    public static float barHeight() {
        return BAR_BASE_HEIGHT * HudMetrics.rowScale();
    }

    public static float pad() {
        return HudMetrics.space(SpacingStep.MD);
    }

    public static float gap() {
        return HudMetrics.space(SpacingStep.SM);
    }

    public static CornerRadii radius() {
        return RadiusFactory.uniform(HudMetrics.radiusPanel());
    }

    public static SizedFont iconFont() {
        return Fonts.ICONS.getFont(HudMetrics.textSize(TextRole.CAPTION));
    }

    public static SizedFont labelFont() {
        return HudMetrics.font(TextRole.MICRO);
    }

    public static SizedFont textFont() {
        return HudMetrics.font(TextRole.CAPTION);
    }

    public static SizedFont valueFont() {
        return HudMetrics.font(TextRole.LABEL_STRONG);
    }

    public static SizedFont brandFont() {
        return HudMetrics.font(TextRole.HEADING);
    }

    /** Acrylic surface at the default resting elevation. */
    public static void surface(EvoGraphics graphics, float x, float y, float width, float height) {
        surface(graphics, x, y, width, height, radius(), Elevation.LOW, 1f);
    }

    public static void surface(EvoGraphics graphics, float x, float y, float width, float height, CornerRadii radii, Color base) {
        // The colour contributes only its alpha, scaled to 0–1; its RGB is not used, because the
        // acrylic is always tinted from white.
        surface(graphics, x, y, width, height, radii, Elevation.LOW, base.getAlpha() / ALPHA_SCALE);
    }

    /** Acrylic surface shadowed at {@code elevation}. */
    public static void surface(EvoGraphics graphics, float x, float y, float width, float height, CornerRadii radii, Elevation elevation, float alpha) {
        // A zero or negative size or opacity draws nothing, not even the shadow. The shadow is
        // drawn first so that the acrylic body covers it.
        if (width <= 0 || height <= 0 || alpha <= 0) return;
        OverlayDrawer.shadow(graphics, x, y, width, height, radii, elevation, alpha);
        ShapeRenderer.drawAcrylicHud(graphics.pose(), x, y, width, height, radii, Color.WHITE.mulAlpha(alpha));
    }

    public static float dividerWidth() {
        return DIVIDER_WIDTH;
    }

    /** Inset divider between sections — a thin, inset line in the foreground tone. Returns the next x. */
    public static float divider(EvoGraphics graphics, float x, float y, float height) {
        // The inset is capped at 35% of the height so that short dividers still show. Height 10
        // gives min(4, 3.5) = 3.5 and a 3-pixel line, and height 20 gives 4 and a 12-pixel line.
        float inset = Math.min(DIVIDER_INSET, height * 0.35f);
        graphics.drawRect(x, y + inset, DIVIDER_WIDTH, height - inset * 2f,
                ResolvedTheme.current().color(ColorRole.ON_SURFACE).withAlpha(ThemeResolver.current().dividerAlpha()));
        // Returns the x just past the line, so the caller's next figure starts flush with it.
        return x + DIVIDER_WIDTH;
    }

    /** Height of the core header band. */
    public static float headerHeight() {
        return HEADER_BASE_HEIGHT * HudMetrics.rowScale();
    }

    /**
     * Draws a header: a glyph in the accent, the white label, and an optional gray trailing value,
     * with an inset divider beneath.
     */
    public static void header(EvoGraphics graphics, String icon, String label, String trailing, float x, float y, float width) {
        // Draws against the theme manager's current theme at full visibility, so the ink is used
        // unfaded.
        header(graphics, icon, label, trailing, x, y, width, Evolution.getInstance().getThemeManager().getCurrentTheme(), 1f);
    }

    /**
     * The header drawn against an explicit theme, with its ink eased by {@code visibility}.
     */
    public static void header(EvoGraphics graphics, String icon, String label, String trailing, float x, float y, float width, Theme theme, float visibility) {
        // A fully hidden header skips all measuring and drawing; partial visibility only fades the
        // colours and never moves anything.
        if (visibility <= 0) return;
        float h = headerHeight();
        SizedFont iconFont = iconFont();
        SizedFont labelFont = valueFont();
        float cursor = x + pad();
        // Each run is centred vertically in the band on its own font height, so the icon, label
        // and trailing value share a midline even at different sizes.
        float iconY = y + (h - iconFont.height()) / 2f;
        graphics.drawText(iconFont, icon, cursor, iconY, ink(theme.getColor(), visibility));
        cursor += iconFont.width(icon) + HudStyle.ICON_TEXT_GAP;
        graphics.drawText(labelFont, label, cursor, y + (h - labelFont.height()) / 2f, ink(theme.getWhite(), visibility));
        if (trailing != null && !trailing.isEmpty()) {
            SizedFont trailingFont = labelFont();
            float subW = trailingFont.width(trailing);
            // The trailing value is right-aligned to the far pad rather than placed after the
            // label; sizing the header with headerWidth leaves room for both.
            graphics.drawText(trailingFont, trailing, x + width - pad() - subW,
                    y + (h - trailingFont.height()) / 2f, ink(theme.getGrayLight(), visibility));
        }
        // The divider sits on the band's bottom edge, inset by a pad on each side, and fades with
        // the same visibility as the text.
        OverlayDrawer.divider(graphics, x + pad(), y + h, width - pad() * 2f, visibility);
    }

    /** The ink ramp: eased by premultiplying the tone alpha, but untouched at full visibility. */
    private static Color ink(Color tone, float visibility) {
        return visibility >= 1f ? tone : tone.mulAlpha(visibility);
    }

    /** The pixel width {@link #header} consumes, so a module can size its layout-time width. */
    public static float headerWidth(String icon, String label, String trailing) {
        // Mirrors header's horizontal layout: lead pad, icon, gap, label and end pad. A present
        // trailing value adds its own width plus one more pad as the gap before it.
        float body = pad() + iconFont().width(icon) + ICON_TEXT_GAP + valueFont().width(label) + pad();
        if (trailing != null && !trailing.isEmpty()) {
            body += labelFont().width(trailing) + pad();
        }
        return body;
    }

    /** Inset, faint shading behind one table row; drawn only when {@code shaded} is set. */
    public static void listRow(EvoGraphics graphics, float x, float y, float width, float height, boolean shaded, boolean bottom) {
        if (!shaded) return;
        // Only the bottom row of a table rounds its lower corners, so the shading follows the
        // panel's curved bottom; other rows stay square.
        CornerRadii corners = bottom ? RadiusFactory.bottom(RadiusRole.INNER) : CornerRadii.ZERO;
        // The shading is inset by ROW_INSET on both sides, so a 100-wide row shades 96 pixels, at
        // a faint 5% of the foreground tone.
        graphics.drawSurface(SurfaceKind.ROW, x + ROW_INSET, y, width - ROW_INSET * 2f, height, corners,
                ResolvedTheme.current().color(ColorRole.ON_SURFACE).withAlpha(ROW_SHADE_ALPHA));
    }

    /** Thin fill track for a fraction in [0, 1]. */
    public static void progress(EvoGraphics graphics, float x, float y, float width, float fraction, Color accent) {
        // A zero or negative fraction draws no track at all, not a minimum-width stub.
        if (width <= 0 || fraction <= 0) return;
        float h = progressHeight();
        // Fractions above 1 are capped to the full width, and the fill is never narrower than its
        // height so the pill stays round: width 100 at 0.005 would be 0.5 but draws 1.4.
        float fill = Math.max(h, width * Math.min(fraction, 1f));
        graphics.drawRoundedRect(x, y, fill, h, RadiusFactory.pill(h), accent);
    }

    public static float progressHeight() {
        return PROGRESS_HEIGHT;
    }

    /** Pixel width a section occupies: pad + value + gap + units + pad. */
    public static float sectionWidth(SizedFont value, String valueText, SizedFont unit, String unitText) {
        // Must match the cursor steps in section; a module sums these widths to lay sections out
        // before drawing them.
        return pad() + value.width(valueText) + ICON_TEXT_GAP + unit.width(unitText) + pad();
    }

    /**
     * Draws one value/unit section inside a trailing reveal-fade clip and returns the next x.
     */
    public static float section(EvoGraphics graphics, SizedFont value, String valueText, SizedFont unit, String unitText, float x, float y, float h, float width, Color valueColor, Color unitColor) {
        // Clip the section to its own span; the reveal fade blends inside it.
        graphics.clipTrailing(x, y, x + width, y + h, ClipStack.revealFade());
        float cursor = x + pad();
        graphics.drawText(value, valueText, cursor, y + (h - value.height()) / 2f, valueColor);
        cursor += value.width(valueText) + ICON_TEXT_GAP;
        graphics.drawText(unit, unitText, cursor, y + (h - unit.height()) / 2f, unitColor);
        // The clip is popped before returning, so each section leaves the clip stack as it found
        // it; text wider than width is cut off under the fade.
        graphics.popClip();
        // Returns x + width rather than the end of the drawn text, so passing sectionWidth as
        // width lines sections up exactly.
        return x + width;
    }

    /**
     * Draws a scrolling sparkline: {@code values.length} rounded bars filling {@code w}×{@code h},
     * scaled against {@code max}. The series is read {@code start}-offset (circularly) into the ring,
     * so passing the ring buffer and the rotating history head gives a leftward scroll.
     * Bars fade with age — older samples sit dimmer.
     */
    public static void graph(EvoGraphics graphics, float x, float y, float w, float h, float[] values, int start, float max, Color accent) {
        if (w <= 0 || h <= 0 || values.length == 0) return;
        // Bars share the width left after the fixed gaps: 5 values in 40 pixels leave (40 - 0.8 ×
        // 4) / 5 = 7.36 per bar. If the gaps alone fill w, nothing is drawn.
        float barW = (w - GRAPH_BAR_GAP * (values.length - 1)) / values.length;
        if (barW <= 0) return;
        // Half of the smaller side gives fully rounded bar ends, and every bar shares this one
        // radius.
        CornerRadii r = RadiusFactory.uniform(Math.min(barW, h) * 0.5f);
        // A maximum below 1, including 0, is treated as 1, so the division never reaches zero.
        float top = Math.max(max, 1f);
        for (int i = 0; i < values.length; i++) {
            // Reads the ring circularly: with 5 values and start 3, the bars draw indices 3, 4, 0,
            // 1, 2, so the sample at start is leftmost.
            float v = values[(start + i) % values.length];
            // Heights are capped at h for values above top and floored at 0.6, so zero samples
            // still show as a sliver.
            float barH = Math.max(GRAPH_MIN_BAR, h * Math.min(v / top, 1f));
            float bx = x + i * (barW + GRAPH_BAR_GAP);
            // older → newer reads faint → vivid.
            float alpha = 0.35f + 0.65f * ((i + 1f) / values.length);
            // Opacity rises linearly from 0.35 + 0.65/n for the first bar to 1 for the last; with
            // 5 bars that is 0.48, 0.61, 0.74, 0.87 and 1.0.
            graphics.drawRoundedRect(bx, y + h - barH, barW, barH, r, accent.mulAlpha(alpha));
        }
    }
}
