/*
 * Stateless static helpers that paint a card's chrome through ShapeRenderer and RenderContext,
 * with every shape built on the PANEL radius role so shadows, borders and slabs share one corner
 * curve. Rest shadows scale the elevation's shadow alpha by a caller strength. The active shadow
 * and the active borders scale their color by alpha times activeProgress, and draw nothing at or
 * below a small progress floor. Each method reads only its arguments and the theme and metric
 * helpers it calls, so the calls need no set order.
 */
package evo.systems.client.screens.menu;

import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

/**
 * Shared surfacing for the card containers the ClickGUI is built from.
 * One owner for the card radii, rest shadow, active glow, border, and
 * top-band/body surface pair.
 */
public final class CardSurface {

    public static final float INSET = 1.0F;

    // rest shadows at or below this alpha are skipped
    private static final float REST_SHADOW_MIN_ALPHA = 0.004F;

    /**
     * This floor is shared by activeShadow and both activeBorder overloads: an activeProgress at
     * or below 0.05 returns before any draw call.
     */
    private static final float ACTIVE_MIN = 0.05F;
    private static final float ACTIVE_SHADOW_SPREAD = 0.5F;
    private static final float ACTIVE_SHADOW_SOFTNESS = 4F;
    private static final float ACTIVE_SHADOW_ALPHA = 0.04F;
    private static final float ACTIVE_BORDER_SPREAD = 1F;
    private static final float ACTIVE_BORDER_ALPHA = 0.8F;

    private CardSurface() {

    }

    public static CornerRadii radius() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    public static CornerRadii topRadius() {
        return RadiusFactory.top(RadiusRole.PANEL);
    }

    public static void restShadow(final RenderContext context, final float x, final float y, final float width, final float height, final float strength) {
        restShadow(context, x, y, width, height, strength, Elevation.LOW);
    }

    public static void restShadow(final RenderContext context, final float x, final float y, final float width, final float height, final float strength, final Elevation elevation) {
        // For example, a shadow alpha of 0.2 with strength 0.5 gives 0.1 and draws, while strength
        // 0 gives 0, which the floor below always skips.
        final float alpha = HudMetrics.shadowAlpha(elevation) * strength;
        if (alpha <= REST_SHADOW_MIN_ALPHA) {
            return;
        }

        ShapeRenderer.drawShadow(context.pose(), x, y, width, height, HudMetrics.shadowSoftness(elevation), radius(), Color.BLACK.withAlpha(alpha));
    }

    public static void activeShadow(final RenderContext context, final float x, final float y, final float width, final float height,
                                    final float alpha, final float activeProgress, final Color color) {
        if (activeProgress <= ACTIVE_MIN) {
            return;
        }

        // The origin moves 0.5 up and left while the size grows by ACTIVE_BORDER_SPREAD (1), so
        // the shadow reaches 0.5 past every edge and stays centred. The final alpha is alpha ×
        // activeProgress × 0.04, e.g. 1 × 1 × 0.04 = 0.04 at full activation.
        ShapeRenderer.drawShadow(
                context.pose(),
                x - ACTIVE_SHADOW_SPREAD,
                y - ACTIVE_SHADOW_SPREAD,
                width + ACTIVE_BORDER_SPREAD,
                height + ACTIVE_BORDER_SPREAD,
                ACTIVE_SHADOW_SOFTNESS,
                radius(),
                color.getRGBWithAlpha(alpha * activeProgress * ACTIVE_SHADOW_ALPHA)
        );
    }

    public static void activeBorder(final RenderContext context, final float x, final float y, final float width, final float height,
                                    final float alpha, final float activeProgress, final Color color) {
        if (activeProgress <= ACTIVE_MIN) {
            return;
        }

        // The ring sits ACTIVE_BORDER_SPREAD (1) outside every edge, so width and height each grow
        // by 2, and its radii come from RadiusFactory.outer for that same spread. Its alpha is
        // alpha × activeProgress × 0.8, e.g. 1 × 0.5 × 0.8 = 0.4 halfway through activation.
        ShapeRenderer.drawRoundedBorder(
                context.pose(),
                x - ACTIVE_BORDER_SPREAD,
                y - ACTIVE_BORDER_SPREAD,
                width + ACTIVE_BORDER_SPREAD * 2F,
                height + ACTIVE_BORDER_SPREAD * 2F,
                HudMetrics.borderThickness(),
                RadiusFactory.outer(RadiusRole.PANEL, ACTIVE_BORDER_SPREAD),
                color.getRGBWithAlpha(alpha * activeProgress * ACTIVE_BORDER_ALPHA)
        );
    }

    /// Active border ring with per-corner colors.
    public static void activeBorder(final RenderContext context, final float x, final float y, final float width, final float height,
                                    final float alpha, final float activeProgress, final CornerColors colors) {
        // This uses the same gate and geometry as the single-color overload; only the color step
        // differs, applying the alpha × activeProgress × 0.8 factor to all four corner colors
        // through mulAlpha.
        if (activeProgress <= ACTIVE_MIN) {
            return;
        }

        ShapeRenderer.drawRoundedBorder(
                context.pose(),
                x - ACTIVE_BORDER_SPREAD,
                y - ACTIVE_BORDER_SPREAD,
                width + ACTIVE_BORDER_SPREAD * 2F,
                height + ACTIVE_BORDER_SPREAD * 2F,
                HudMetrics.borderThickness(),
                RadiusFactory.outer(RadiusRole.PANEL, ACTIVE_BORDER_SPREAD),
                colors.mulAlpha(alpha * activeProgress * ACTIVE_BORDER_ALPHA)
        );
    }

    public static void border(final RenderContext context, final float x, final float y, final float width, final float height,
                              final Theme theme, final float alpha) {
        // Delegates with the all-corner PANEL radii from radius().
        border(context, x, y, width, height, radius(), theme, alpha);
    }

    public static void border(final RenderContext context, final float x, final float y, final float width, final float height,
                              final CornerRadii radii, final Theme theme, final float alpha) {
        // Unlike the active ring, this border is drawn on the exact rect at hairline thickness,
        // and the stroke alpha is further multiplied by GlassBackdrop.classicFade().
        ShapeRenderer.drawRoundedBorder(
                context.pose(),
                x,
                y,
                width,
                height,
                HudMetrics.borderHairline(),
                radii,
                theme.getForegroundStroke().getRGBWithAlpha(alpha * GlassBackdrop.classicFade())
        );
    }

    public static void surface(final RenderContext context, final float x, final float y, final float width, final float height,
                               final CornerRadii radii, final int color) {
        // Both slabs in body() are filled through this single SurfaceKind.CARD call.
        context.drawSurface(SurfaceKind.CARD, x, y, width, height, radii, color);
    }

    /// The shared card body: a full body slab plus a top band when the header
    /// carries its own tint, a single slab of the top height otherwise. The caller
    /// resolves both colors.
    public static void body(final RenderContext context, final float x, final float y, final float width, final float bodyHeight,
                            final float topHeight, final boolean hasTopBand, final int topColor, final int bodyColor) {
        // With a band, the full-height body is drawn first and the band second, so the band lies
        // over the body's top and uses RadiusFactory.top radii rather than all four corners.
        // Without a band, bodyHeight and bodyColor are not read, and only a topHeight slab in
        // topColor is drawn.
        if (hasTopBand) {
            surface(context, x, y, width, bodyHeight, radius(), bodyColor);
            surface(context, x, y, width, topHeight, topRadius(), topColor);
        } else {
            surface(context, x, y, width, topHeight, radius(), topColor);
        }
    }

}
