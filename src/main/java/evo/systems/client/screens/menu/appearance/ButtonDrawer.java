/*
 * Draws the shared parts of hand-made buttons: a hover plate pushed around the button, its fills
 * and highlights, and the icon-plus-label run. The plate amount comes only from amount, which both
 * hits and begin use. A caller that hit-tests and draws with the same progress and gap therefore
 * gets a hit area that matches the drawn plate. Every begin must be matched by end with its
 * returned flag. Hover progress is clamped to 0..1 before it drives any fill or colour.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.CornerRadii;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.color.Color;

/**
 * Button chrome drawn by hand, shared by the appearance buttons.
 *
 * <ul>
 * <li>{@link #begin}/{@link #end} push and pop the hover plate, at the same amount {@link #hits} tests with;</li>
 * <li>{@link #ghost} draws a faint resting wash that gives way to the plate colour under hover;</li>
 * <li>{@link #primaryHighlight} lays a whiter wash over an accent-filled button under hover;</li>
 * <li>{@link #content} centres an icon + label run; {@link #leading} pins it left and scrolls an overflowing label.</li>
 * </ul>
 */
public final class ButtonDrawer {

    /** Breathing room between an action label and the icon glyph beside it. */
    public static final float ICON_GAP = 4f;

    /**
     * Space kept between a grown plate and its neighbour.
     */
    private static final float MIN_CLEARANCE = 1f;
    private static final float HALF = 0.5f;
    /** The idle wash over a ghost button at rest. */
    private static final float GHOST_IDLE_ALPHA = 0.07f;
    /** The strength of the highlight wash over a primary button under hover. */
    private static final float PRIMARY_HOVER_ALPHA = 0.16f;

    private ButtonDrawer() {}

    /**
     * The hover-plate amount for a button of that width: the shared controlAmount, capped so the
     * plate grows by no more than the {@code gap} beside the button, less a pixel of clearance.
     * The one clamp behind {@link #hits} and {@link #begin}, so they can never disagree.
     */
    public static float amount(float width, float gap) {
        // The room is the spare gap as a fraction of the width. Width 60 and gap 5 give 4/60,
        // about 0.067, and any gap of 1 or less gives 0, so the plate does not grow. The width
        // floor of 1 avoids dividing by zero.
        float room = Math.max(gap - MIN_CLEARANCE, 0f) / Math.max(width, 1f);
        return Math.min(HoverPlates.controlAmount(width), room);
    }

    /** Hit-test at the amount the button will actually be drawn at — hovering what is under the cursor. */
    public static boolean hits(double mouseX, double mouseY, float x, float y, float width, float height, float progress, float gap) {
        return HoverPlates.hits(mouseX, mouseY, x, y, width, height, progress, amount(width, gap));
    }

    /** Push the plate stretch for the {@code progress}; report whether a matching pop is owed. Pair with {@link #end}. */
    public static boolean begin(RenderContext context, float x, float y, float width, float height, float progress, float gap) {
        return HoverPlates.push(context, x, y, width, height, progress, amount(width, gap));
    }

    public static void end(RenderContext context, boolean pushed) {
        HoverPlates.pop(context, pushed);
    }

    /** A ghost's fill: a faint resting wash that fades out as a plate-colour wash strengthens with {@code progress}. */
    public static void ghost(RenderContext context, float x, float y, float width, float height, CornerRadii radii, Theme theme, float alpha, float progress) {
        // At progress 0.5 the idle wash is 0.035 and the plate wash 0.275 of alpha; at 1 only the
        // plate wash remains.
        float hover = progress < 0f ? 0f : Math.min(progress, 1f);
        context.drawSurface(SurfaceKind.CONTROL, x, y, width, height, radii,
                theme.getWhite().mulAlpha(alpha * GHOST_IDLE_ALPHA * (1f - hover)));
        // Skips the plate draw while hover is effectively zero.
        if (hover <= 0.001f) return;
        context.drawSurface(SurfaceKind.ROW, x, y, width, height, radii,
                HoverPlates.plateColor(theme).mulAlpha(alpha * 0.55f * hover));
    }

    /** Clamp a hover progress to 0..1. */
    public static float settled(float progress) {
        // Negative values become 0 and values above 1 become 1; lift and primaryHighlight both
        // pass their progress through here.
        return progress < 0f ? 0f : Math.min(progress, 1f);
    }

    /** Lift a label colour as the button takes hover, eased by {@code progress}. */
    public static Color lift(Color restingColor, Theme theme, float progress) {
        return HoverPlates.liftText(restingColor, theme, settled(progress));
    }

    /** Light a primary-filled plate: a whiter wash layered over the solid accent fill. */
    public static void primaryHighlight(RenderContext context, float x, float y, float width, float height, CornerRadii radii, Color whiteMix, float alpha, float progress) {
        float hover = settled(progress);
        // Nothing is drawn while hover is effectively zero; at full hover the wash is 0.16 of
        // alpha.
        if (hover <= 0.001f) return;
        context.drawRoundedRect(x, y, width, height, radii, whiteMix.mulAlpha(alpha * PRIMARY_HOVER_ALPHA * hover));
    }

    /** Total width of an icon + gap + label run (either part omittable). */
    public static float contentWidth(SizedFont font, SizedFont iconFont, String icon, String text) {
        float width = 0f;
        if (icon != null) width += iconFont.width(icon);
        // The gap counts only when both parts exist. An icon 5 wide and text 30 wide give 39; text
        // alone gives 30, icon alone 5 and neither 0.
        if (text != null) width += (icon != null ? ICON_GAP : 0f) + font.width(text);
        return width;
    }

    /**
     * Icon + gap + text centred as one unit in the button. Call it only after deciding that
     * the label fits.
     */
    public static void content(RenderContext context, SizedFont font, SizedFont iconFont, String icon,
            String text, float x, float y, float width, float height, Color iconColor, Color textColor, float progress) {
        // If the run were wider than the button, this offset would go negative and the run would
        // start left of x, hence the fit check required of callers.
        float startX = x + (width - contentWidth(font, iconFont, icon, text)) * HALF;
        drawRun(context, font, iconFont, icon, text, startX, y, height, iconColor, textColor, progress);
    }

    /**
     * Icon + gap + text pinned to the left edge. The text scrolls when it overflows the space left
     * before {@code x + maxTextWidth}.
     */
    public static void leading(RenderContext context, SizedFont font, SizedFont iconFont, String icon,
            String text, float x, float y, float height, float maxTextWidth, Color iconColor, Color textColor, float progress) {
        float textX = x;
        if (icon != null) {
            float iconWidth = iconFont.width(icon);
            // The icon shifts right by half of iconShift for this progress and is centred on its
            // own glyph bounds; the text start does not move.
            context.drawText(iconFont, icon, iconFont.glyphCenterX(icon, textX + HoverPlates.iconShift(progress) * HALF, iconWidth),
                    iconFont.glyphCenterY(icon, y, height), iconColor);
            textX += iconWidth + ICON_GAP;
        }
        // The text gets the width left up to x + maxTextWidth, never negative. With x 10,
        // maxTextWidth 80 and an icon 6 wide, the text starts at 20 with 70 pixels to scroll in.
        if (text != null)
            context.drawScrollingText(font, text, textX, y + (height - font.height()) * HALF, Math.max(x + maxTextWidth - textX, 0f), textColor, true);
    }

    /** Draw icon + gap + text as one run at {@code startX} (the measured-width part of {@link #content}). */
    private static void drawRun(RenderContext context, SizedFont font, SizedFont iconFont, String icon,
            String text, float startX, float y, float height, Color iconColor, Color textColor, float progress) {
        float textX = startX;
        if (icon != null) {
            float iconWidth = iconFont.width(icon);
            context.drawText(iconFont, icon, iconFont.glyphCenterX(icon, textX + HoverPlates.iconShift(progress) * HALF, iconWidth),
                    iconFont.glyphCenterY(icon, y, height), iconColor);
            // The gap is added only if text follows, so an icon on its own is centred on its own
            // width, matching contentWidth.
            textX += iconWidth + (text != null ? ICON_GAP : 0f);
        }
        if (text != null)
            context.drawText(font, text, textX, y + (height - font.height()) * HALF, textColor);
    }
}
