/*
 * Shared drawing helpers for menu tiles and round buttons, where each method paints one layer: the
 * neutral base, the hover fill and ring, the selection glow, the selection border, the hover disc
 * or the selection ring. All tile outlines take the same control corner radius from radius().
 * Callers pass an overall alpha plus a hover or selection strength, and the two are multiplied
 * together. A layer whose product is at most 0.001 issues no draw call.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TileStyle {

    // shared alpha and size values for tile base, hover and selection drawing
    private static final float BASE_ALPHA = 0.5f;
    private static final float BASE_MIX = 0.5f;
    private static final float HOVER_FILL_ALPHA = 0.16f;
    private static final float HOVER_STROKE_ALPHA = 0.32f;
    private static final float SELECTION_BORDER = 1f;
    private static final float SELECTION_GLOW_SPREAD = 0.5f;
    private static final float SELECTION_GLOW_SOFTNESS = 5f;
    private static final float SELECTION_GLOW_ALPHA = 0.3f;
    private static final float DISC_FILL_ALPHA = 0.12f;
    private static final float RING_WIDTH = 1f;
    // full-turn fraction passed to drawRing
    private static final float FULL_RING = 1f;
    private static final float HALF = 0.5f;

    /**
     * Every tile layer below calls this, so base, hover, glow and border outlines share one corner
     * shape.
     */
    public CornerRadii radius() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    // neutral filled tile, tinted toward the theme foreground
    public void base(RenderContext context, float x, float y, float width, float height, float alpha, Theme theme) {
        // White and foreground are mixed half and half by BASE_MIX, and the last argument is
        // BASE_ALPHA times the caller's alpha. For example, at alpha 0.5 it is 0.25.
        int tint = Color.mixRGB(theme.getWhite().getRGB(), theme.getForegroundColor().getRGB(), BASE_MIX, BASE_ALPHA * alpha);
        context.drawSurface(SurfaceKind.CONTROL, x, y, width, height, radius(), tint);
    }

    // translucent hover fill plus a soft hairline ring, so a hovered tile reads as elevated
    public void hover(RenderContext context, float x, float y, float width, float height, float alpha, float hover, Theme theme) {
        alpha *= hover;
        // Faded-out states return before drawing anything; the same 0.001 guard sits in every
        // strength-scaled layer below.
        if (alpha <= 0.001f) return;

        // Example: at alpha 1 and hover 0.5 the fill alpha is 0.5 × 0.16 = 0.08 and the ring alpha
        // is 0.5 × 0.32 = 0.16.
        context.drawSurface(SurfaceKind.ROW, x, y, width, height, radius(), theme.getWhite().getRGBWithAlpha(alpha * HOVER_FILL_ALPHA));
        context.drawRoundedBorder(x, y, width, height, HudMetrics.borderHairline(), radius(), theme.getWhite().getRGBWithAlpha(alpha * HOVER_STROKE_ALPHA));
    }

    // accent glow around a selected tile, faded by alpha * strength
    public void selectionGlow(RenderContext context, float x, float y, float width, float height, float alpha, float strength, int color) {
        alpha *= strength;
        if (alpha <= 0.001f) return;

        // The origin moves out by SELECTION_GLOW_SPREAD (0.5) and the size grows by RING_WIDTH
        // (1), so the glow box extends 0.5 past every edge. The glow alpha is alpha × strength ×
        // 0.3.
        ShapeRenderer.drawShadow(context.pose(), x - SELECTION_GLOW_SPREAD, y - SELECTION_GLOW_SPREAD, width + RING_WIDTH, height + RING_WIDTH, SELECTION_GLOW_SOFTNESS, radius(), Color.getRGBWithAlpha(color, alpha * SELECTION_GLOW_ALPHA));
    }

    // crisp accent border on a selected tile
    public void selectionBorder(RenderContext context, float x, float y, float width, float height, float alpha, float strength, int color) {
        alpha *= strength;
        if (alpha <= 0.001f) return;

        // Unlike the glow, the border alpha is alpha × strength with no extra factor, and its
        // width is SELECTION_BORDER.
        context.drawRoundedBorder(x, y, width, height, SELECTION_BORDER, radius(), Color.getRGBWithAlpha(color, alpha));
    }

    // soft circular hover disc; a square with a corner radius equal to half its side draws it round
    public void hoverDisc(RenderContext context, float centerX, float centerY, float discRadius, float alpha, float hover, Theme theme) {
        alpha *= hover;
        if (alpha <= 0.001f) return;

        // Example: center (20, 20) with discRadius 6 gives a 12×12 square at (14, 14) with corner
        // radius 6, filled at alpha × hover × 0.12.
        context.drawCoverageRect(centerX - discRadius, centerY - discRadius, discRadius * 2f, discRadius * 2f, discRadius, theme.getWhite().getRGBWithAlpha(alpha * DISC_FILL_ALPHA));
    }

    // full accent ring marking the selected button
    public void selectionRing(RenderContext context, float centerX, float centerY, float outerRadius, float alpha, float strength, int color) {
        alpha *= strength;
        if (alpha <= 0.001f) return;

        // FULL_RING is passed as the sweep fraction and RING_WIDTH as the stroke thickness, and
        // the colour alpha is alpha × strength.
        context.drawRing(centerX, centerY, outerRadius, RING_WIDTH, FULL_RING, Color.getRGBWithAlpha(color, alpha));
    }

    // midpoint of a start offset and size
    public float center(float start, float size) {
        // Example: start 10 and size 30 give 10 + 15 = 25.
        return start + size * HALF;
    }
}
