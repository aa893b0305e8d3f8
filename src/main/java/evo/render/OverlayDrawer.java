/*
 * Draws themed surface decoration: elevation shadows, fills with state overlays, borders, dividers
 * and an accent glow. The full draw is shadow, then fill, then overlay, so each draws on the one
 * before. Shadow and divider strength are scaled by caller factors and skipped once they fall
 * below a threshold, which avoids draws that would not show.
 */
package evo.render;

import evo.render.shader.ShapeRenderer;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.ThemeResolver;
import evo.util.color.Color;

public final class OverlayDrawer {
    /**
     * Shadows with a final alpha at or below this are skipped.
     */
    private static final float SHADOW_MIN_ALPHA = 0.004f;
    /**
     * Turns a 0..255 alpha channel into a 0..1 tone.
     */
    private static final float ALPHA_SCALE = 255.0f;

    private OverlayDrawer() {
    }

    public static void draw(EvoGraphics graphics, SurfaceKind kind, float x, float y, float width, float height,
                            CornerRadii corners, Elevation elevation, Color pigment) {
        // No hover, press or focus, so no state overlay is drawn.
        draw(graphics, kind, x, y, width, height, corners, elevation, pigment, 0, 0, 0);
    }

    // Draws the elevation shadow, the surface fill and the interaction state overlay.
    public static void draw(EvoGraphics graphics, SurfaceKind kind, float x, float y, float width, float height,
                            CornerRadii corners, Elevation elevation, Color pigment, float hover, float press, float focus) {
        Color color = pigment;
        // An empty rect draws no shadow, fill or overlay.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The shadow strength follows the fill color's alpha.
        shadow(graphics, x, y, width, height, corners, elevation, color.getAlpha() / ALPHA_SCALE);
        graphics.drawSurface(kind, x, y, width, height, corners, color);
        overlay(graphics, x, y, width, height, corners, hover, press, focus);
    }

    public static void shadow(EvoGraphics graphics, float x, float y, float width, float height,
                              CornerRadii corners, Elevation elevation, float toneAlpha) {
        // Flat surfaces and fully transparent fills cast no shadow.
        if (elevation == Elevation.FLAT || toneAlpha <= 0) {
            return;
        }
        ResolvedTheme theme = ResolvedTheme.current();
        // Example: a theme shadow alpha of 0.3 on a fill of alpha 128 gives about 0.3 * 0.5 =
        // 0.15.
        float alpha = theme.shadowAlpha(elevation) * toneAlpha;
        if (alpha <= SHADOW_MIN_ALPHA) {
            return;
        }
        float softness = theme.shadowSoftness(elevation);
        // A theme may return zero softness to turn off shadows for a level.
        if (softness <= 0.0F) {
            return;
        }
        ShapeRenderer.drawShadow(graphics.pose(), x, y, width, height, softness, corners,
                Color.BLACK.withAlpha(alpha));
    }

    public static void overlay(EvoGraphics graphics, float x, float y, float width, float height,
                               CornerRadii corners, float hover, float press, float focus) {
        // A null overlay draws nothing.
        Color overlay = StateOverlay.overlay(hover, press, focus);
        if (overlay == null) {
            return;
        }
        graphics.drawRoundedRect(x, y, width, height, corners, overlay);
    }

    public static void border(EvoGraphics graphics, float x, float y, float width, float height,
                              CornerRadii corners, Color pigment) {
        // Border width comes from the theme rather than the caller.
        graphics.drawRoundedBorder(x, y, width, height,
                ThemeResolver.current().borderThickness(), corners, pigment);
    }

    public static void divider(EvoGraphics graphics, float x, float y, float width) {
        // Full rule depth draws the theme divider alpha unchanged.
        divider(graphics, x, y, width, 1.0F);
    }

    public static void divider(EvoGraphics graphics, float x, float y, float width, float ruleDepth) {
        // ruleDepth scales the theme alpha, so zero or a negative depth draws nothing.
        float alpha = ThemeResolver.current().dividerAlpha() * ruleDepth;
        if (alpha <= 0 || width <= 0) {
            return;
        }
        // The divider is a rect as tall as the theme border thickness, in the on-surface color.
        graphics.drawRect(x, y, width, ThemeResolver.current().borderThickness(),
                ResolvedTheme.current().color(ColorRole.ON_SURFACE).withAlpha(alpha));
    }

    public static void activeGlow(EvoGraphics graphics, float x, float y, float width, float height,
                                  CornerRadii corners, float alpha) {
        if (alpha <= 0) {
            return;
        }
        // The glow always uses the theme accent color; only the strength comes from the caller.
        ShapeRenderer.drawActiveGlow(graphics.pose(), x, y, width, height, corners, alpha,
                ResolvedTheme.current().color(ColorRole.ACCENT));
    }
}
