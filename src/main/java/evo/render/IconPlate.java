/*
 * Draws a centered empty-state block made of an optional rounded icon plate, a heading and an
 * optional status line. draw first measures the total block height from the parts that are
 * present. It then offsets the block so it sits vertically centered in the rect, and advances a y
 * position down through each part. Every color is multiplied by the caller's alpha, so the whole
 * block fades as one.
 */
package evo.render;

import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;

// A translucent icon plate with a heading below it and optional status text beneath, used for
// placeholders and empty states.
public final class IconPlate {
    /**
     * Alphas at or below this skip drawing entirely, which avoids issuing invisible draws during
     * fades.
     */
    private static final float MIN_ALPHA = 0.01F;
    private static final float GLYPH_SIZE = 12.0F;
    private static final float PLATE_SIZE = 30.0F;
    private static final float PLATE_ALPHA = 0.5F;
    /**
     * Built once from the plate size, so every plate shares the same pill radius.
     */
    private static final CornerRadii PLATE_RADIUS = RadiusFactory.pill(PLATE_SIZE);

    private IconPlate() {
    }

    // Centers the optional icon plate, the heading and the optional status text as one block inside the given rect.
    public static void draw(EvoGraphics graphics, Theme theme, String icon, String topText, String bottomText,
                            float x, float y, float width, float height, float alpha) {
        // A null heading draws nothing at all, even when an icon or status text is given, because
        // the heading is the one required part.
        if (alpha <= MIN_ALPHA || width <= 0 || height <= 0 || topText == null) {
            return;
        }
        ResolvedTheme resolved = ResolvedTheme.current();
        SizedFont iconFont = Fonts.ICONS.getFont(GLYPH_SIZE);
        SizedFont font = TextRenderer.font(TextRole.HEADING);
        SizedFont labelFont = TextRenderer.font(TextRole.MICRO);
        float gap = resolved.spacing(SpacingStep.MD);

        // An empty string counts as absent for both icon and status text, so it adds no height and
        // no gap.
        boolean hasIcon = icon != null && !icon.isEmpty();
        boolean hasBottom = bottomText != null && !bottomText.isEmpty();
        // Block height example: heading height 10, gap 6, label height 7, both parts present gives
        // 10 + (30 + 6) + (6 + 7) = 59.
        float block = font.height()
                + (hasIcon ? PLATE_SIZE + gap : 0)
                + (hasBottom ? gap + labelFont.height() : 0);

        float centerX = x + width / 2.0f;
        // If the block is taller than the rect, this goes negative and the block starts above y
        // instead of being clipped.
        float blockY = y + (height - block) / 2.0f;

        if (hasIcon) {
            // The plate is drawn at half the caller's alpha, so it always stays fainter than the
            // glyph on top of it.
            graphics.drawSurface(SurfaceKind.CARD,
                    centerX - PLATE_SIZE / 2.0f, blockY, PLATE_SIZE, PLATE_SIZE,
                    PLATE_RADIUS, theme.getForegroundLight().mulAlpha(alpha * PLATE_ALPHA));
            // The glyph is centered both ways inside the 30-pixel plate using the icon font's own
            // width and height.
            graphics.drawText(iconFont, icon,
                    centerX - iconFont.width(icon) / 2.0f,
                    blockY + (PLATE_SIZE - iconFont.height()) / 2.0f,
                    resolved.color(ColorRole.ON_SURFACE_MUTED).mulAlpha(alpha));
            // Moves the heading below the plate plus one theme gap.
            blockY += PLATE_SIZE + gap;
        }
        // The heading uses the muted on-surface color.
        graphics.drawText(font, topText,
                centerX - font.width(topText) / 2.0f,
                blockY,
                resolved.color(ColorRole.ON_SURFACE_MUTED).mulAlpha(alpha));
        if (hasBottom) {
            // Sits one gap below the heading and uses the faint role, so it reads quieter than the
            // muted heading.
            graphics.drawText(labelFont, bottomText,
                    centerX - labelFont.width(bottomText) / 2.0f,
                    blockY + font.height() + gap,
                    resolved.color(ColorRole.ON_SURFACE_FAINT).mulAlpha(alpha));
        }
    }
}
