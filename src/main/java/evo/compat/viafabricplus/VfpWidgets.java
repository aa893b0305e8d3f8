/*
 * Draws the two value controls used by the ViaFabricPlus windows: an animated on/off toggle and a
 * labelled chip, plus chipWidth helpers that measure a chip before it is drawn. Callers measure
 * with chipWidth, may cap the result, and pass the final width to chip. The toggle takes an
 * already animated progress and the window's openness, both 0 to 1, and keeps no state of its own.
 * Every alpha term is multiplied by openness, so the controls fade with their window.
 */
package evo.compat.viafabricplus;

import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.color.Color;

/**
 * Shared control widgets (chips and toggles) for the ViaFabricPlus windows.
 */
public final class VfpWidgets {

    /**
     * Public so callers can centre these controls vertically within their rows.
     */
    public static final float CHIP_HEIGHT = 12f;
    public static final float TOGGLE_WIDTH = 18f;
    public static final float TOGGLE_HEIGHT = 10f;

    private static final float CHIP_TEXT_PADDING = 6f;
    private static final float CHIP_IDLE_ALPHA = 0.55f;
    private static final float CHIP_HOVER_ALPHA = 0.35f;
    private static final float CHIP_ACTIVE_ALPHA = 0.85f;
    private static final float CHIP_GLOW_ALPHA = 0.35f;
    private static final float ICON_GAP = 3f;
    private static final float ICON_FONT = 5f;
    private static final float TEXT_BASELINE_NUDGE = 0.5f;
    private static final float TOGGLE_TRACK_MIX = 0.5f;
    private static final float TOGGLE_ON_ALPHA = 0.6f;
    private static final float TOGGLE_THUMB_INSET = 1.5f;
    private static final float TOGGLE_THUMB_MARGIN = 3f;
    private static final float TOGGLE_SHADOW = 6f;
    private static final float TOGGLE_SHADOW_ALPHA = 0.16f;
    /**
     * Progress must exceed this before the accent shadow is drawn, so a toggle that is almost
     * fully off casts none.
     */
    private static final float TOGGLE_VISIBLE_EPSILON = 0.05f;

    private VfpWidgets() { }

    private static CornerRadii chipRadius() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    /**
     * The accent toggle: a pill whose surface fades between neutral and the accent,
     * with a thumb sliding end to end.
     *
     * @param progress 0 = off, 1 = on; the window animates this.
     */
    public static void toggle(
        final RenderContext ctx,
        final Theme theme,
        final float x,
        final float y,
        final float width,
        final float height,
        final float progress,
        final float openness
    ) {
        final int onColor = theme.getColor().getRGB();
        // The track colour slides from the neutral foreground at progress 0 to the accent at 60%
        // alpha at progress 1.
        final int trackColor = Color.mixRGB(theme.getForegroundColor().getRGB(),
            Color.getRGBWithAlpha(onColor, TOGGLE_ON_ALPHA), progress, 1f);
        // The fill blends the track with white at TOGGLE_TRACK_MIX; its final mix argument scales
        // with openness instead of being fixed at 1 as it is for the track.
        final int fillColor = Color.mixRGB(theme.getWhite().getRGB(), trackColor, TOGGLE_TRACK_MIX, openness * TOGGLE_TRACK_MIX);

        // soft accent shadow only once the toggle is visibly on.
        if (progress > TOGGLE_VISIBLE_EPSILON) {
            ShapeRenderer.drawShadow(ctx.pose(), x, y, width, height, TOGGLE_SHADOW, toggleRadius(),
                Color.getRGBWithAlpha(onColor, progress * openness * TOGGLE_SHADOW_ALPHA));
        }
        // Glow strength is progress * openness, so it grows as the toggle turns on and is zero
        // when the toggle is off.
        ShapeRenderer.drawActiveGlow(ctx.pose(), x, y, width, height, toggleRadius(),
            progress * openness, Color.getRGBWithAlpha(onColor, openness));
        ctx.drawSurface(SurfaceKind.CONTROL, x, y, width, height, toggleRadius(), fillColor);

        // The diameter is height minus TOGGLE_THUMB_MARGIN, and travel is width minus diameter
        // minus the margin. With the default 18 by 10 toggle the thumb is 7 across and its left
        // edge moves from x + 1.5 to x + 9.5, leaving a 1.5 gap at both ends and above and below.
        final float diameter = height - TOGGLE_THUMB_MARGIN;
        final float thumbX = x + TOGGLE_THUMB_INSET + (width - diameter - TOGGLE_THUMB_MARGIN) * progress;
        final float thumbY = y + TOGGLE_THUMB_INSET;
        ShapeRenderer.drawShadow(ctx.pose(), thumbX, thumbY, diameter, diameter, TOGGLE_SHADOW, thumbRadius(),
            theme.getWhite().getRGBWithAlpha(TOGGLE_SHADOW_ALPHA * openness));
        ctx.drawRoundedRect(thumbX, thumbY, diameter, diameter, thumbRadius(),
                theme.getWhite().getRGBWithAlpha(openness));
    }

    private static CornerRadii toggleRadius() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    private static CornerRadii thumbRadius() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    /**
     * The natural (pre-cap) width of a single-line chip around {@code label}, so windows can cap
     * long labels.
     */
    public static float chipWidth(final String label) {
        // Text is measured at the same 5.5 size chip draws with, plus CHIP_TEXT_PADDING on both
        // sides; a label 30 wide gives 42.
        return Fonts.MEDIUM.getFont(5.5f).width(label) + 2 * CHIP_TEXT_PADDING;
    }

    public static float chipWidth(final String label, final String icon) {
        final SizedFont iconFont = Fonts.ICONS.getFont(ICON_FONT);
        // Adds the icon's width plus ICON_GAP, the same amount chip moves the label to the right
        // after drawing the icon.
        return chipWidth(label) + iconFont.width(icon) + ICON_GAP;
    }

    /**
     * A pill showing its label centered within the full rect.
     *
     * @param active   real on-state: gets a solid accent fill; inert states fade with {@code hover}.
     * @param hover    0..1 this key's hover openness (the window animates it).
     * @param openness 0..1 window open/close factor.
     */
    public static void chip(
        final RenderContext ctx,
        final Theme theme,
        final float x,
        final float y,
        final float width,
        final float height,
        final String label,
        final boolean active,
        final float hover,
        final float openness
    ) {
        // Delegates with a null icon, which makes the other overload skip all icon measuring and
        // drawing.
        chip(ctx, theme, x, y, width, height, label, null, active, hover, openness);
    }

    /**
     * Like {@link #chip(RenderContext, Theme, float, float, float, float, String, boolean, float, float)}
     * but draws {@code icon} before the label, the label plus icon group centered within the rect. Callers
     * give {@code width} room for both via {@link #chipWidth(String, String)}.
     */
    public static void chip(
        final RenderContext ctx,
        final Theme theme,
        final float x,
        final float y,
        final float width,
        final float height,
        final String label,
        final String icon,
        final boolean active,
        final float hover,
        final float openness
    ) {
        // hover plate, then the press offset.
        HoverPlates.plateControl(ctx, x, y, width, height, HoverPlates.plateColor(theme), openness, hover);
        // push's result is handed to pop at the end, bracketing all chip drawing; the method has
        // no early return, so the pair always matches.
        final boolean pressed = HoverPlates.push(ctx, x, y, width, height, hover, 0.05f);

        // The inactive fill alpha rises from 0.55 at rest to 0.9 at full hover.
        final Color fill = active
            ? theme.getColor().mulAlpha(openness * CHIP_ACTIVE_ALPHA)
            : theme.getForegroundColor().mulAlpha(openness * (CHIP_IDLE_ALPHA + CHIP_HOVER_ALPHA * hover));
        ctx.drawSurface(SurfaceKind.CONTROL, x, y, width, height, chipRadius(), fill.getRGB());
        if (active) {
            // accent glow for the active state.
            ShapeRenderer.drawActiveGlow(ctx.pose(), x, y, width, height, chipRadius(),
                openness, theme.getColor().getRGBWithAlpha(openness * CHIP_GLOW_ALPHA));
        } else if (hover > 0f) {
            // hairline border fades in with hover.
            ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, width, height, HudMetrics.borderHairline(), chipRadius(),
                theme.getColor().mulAlpha(openness * hover));
        }

        final SizedFont font = Fonts.MEDIUM.getFont(5.5f);
        // active chips use white text; inert ones lift with hover.
        final Color text = active
            ? theme.getWhite().mulAlpha(openness)
            : HoverPlates.liftText(theme.getGrayLight(), theme, hover).mulAlpha(openness);
        // The label, plus the icon and its gap when present, are measured as one group so they can
        // be centred together.
        float totalWidth = font.width(label);
        float renderIcon = 0f;
        SizedFont iconFont = null;
        if (icon != null) {
            iconFont = Fonts.ICONS.getFont(ICON_FONT);
            renderIcon = iconFont.width(icon) + ICON_GAP;
            totalWidth += renderIcon;
        }
        // cursor is the group's left edge; the icon is drawn there, and the label follows after
        // the icon's width plus the gap.
        float cursor = x + (width - totalWidth) / 2f;
        if (iconFont != null) {
            ctx.drawText(iconFont, icon, cursor, y + (height - iconFont.height()) / 2f + 0.5f, text);
            cursor += renderIcon;
        }
        ctx.drawText(font, label, cursor, y + (height - font.height()) / 2f + 0.5f, text);
        HoverPlates.pop(ctx, pressed);
    }

}
