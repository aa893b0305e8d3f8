/*
 * Shows at most one caption-text tooltip at a time beside a hovered target. Each frame, beginFrame
 * clears the request. Widgets then record an owner, text and target rectangle through tooltip,
 * where the last valid call wins, or block the tip with suppress. render compares the request with
 * the tracked hover to restart the delay timer, copies it into the active snapshot once ready, and
 * drives one shared spring that fades and scales the box. Placement flips the preferred side when
 * the box does not fit, clamps it inside the bounds, then draws shadow, arrow, surface, border and
 * text. All state is static and shared by every caller.
 */
package evo.systems.client.screens.menu;

import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.TextRole;
import evo.util.color.Color;

public final class Tooltips {

    /**
     * Preferred side of the target; resolveAnchor may swap it for the opposite side.
     */
    public enum Anchor { RIGHT, LEFT, ABOVE, BELOW }

    private static final float PAD_X = 6F;
    private static final float PAD_Y = 4F;
    private static final float ARROW_HALF = 2.6F;
    private static final float ARROW_ROTATION = (float) (Math.PI / 4.0);
    private static final float ANCHOR_GAP = 4F;
    private static final float EDGE_MARGIN = 4F;
    private static final float MIN_VISIBLE_ALPHA = 0.01F;
    private static final float BACKDROP_OPACITY = 0.96F;
    private static final float REVEAL_SCALE_FROM = 0.92F;
    /**
     * Wait for delayed tooltips, counted from the last change of hover owner or text.
     */
    private static final long HOVER_DELAY_MS = 1000L;

    private static CornerRadii RADIUS() {
        return RadiusFactory.all(RadiusRole.ROW);
    }

    /**
     * Shared by all tooltips; its value drives both the alpha and the reveal scale, and a value at
     * or below MIN_VISIBLE_ALPHA is what lets a different text replace the shown one.
     */
    private static final Spring FADE = Spring.layout(MotionRole.FAST, 0F);

    /**
     * This frame's request; beginFrame clears only owner and text, and the geometry is read only
     * while a request exists.
     */
    private static Object requestedOwner;
    private static String requestedText;
    private static float requestedX, requestedY, requestedWidth, requestedHeight;
    private static Anchor requestedAnchor;
    private static boolean requestedDelayed;
    private static boolean suppressed;

    /**
     * Tracks what has been hovered and since when, to time the delay.
     */
    private static Object hoverOwner;
    private static String hoverText;
    private static long hoverSince;

    /**
     * Snapshot actually drawn, kept after the request ends so the box fades out where it stood.
     */
    private static String activeText;
    private static float activeX, activeY, activeWidth, activeHeight;
    private static Anchor activeAnchor;

    private Tooltips() {}

    /**
     * Must run before widgets call tooltip each frame, or the last request lingers and the tip
     * never fades.
     */
    public static void beginFrame() {
        requestedOwner = null;
        requestedText = null;
        suppressed = false;
    }

    /**
     * For the rest of the frame render treats the request as absent, so the hover timer resets and
     * the tip fades out.
     */
    public static void suppress() { suppressed = true; }

    public static void tooltip(Object owner, String text, float targetX, float targetY, float targetWidth,
            float targetHeight, Anchor anchor) {
        tooltip(owner, text, targetX, targetY, targetWidth, targetHeight, anchor, true);
    }

    public static void tooltip(Object owner, String text, float targetX, float targetY, float targetWidth,
            float targetHeight, Anchor anchor, boolean delayed) {
        // Null owner or empty text is ignored, leaving any earlier request from this frame in
        // place.
        if (owner == null || text == null || text.isEmpty()) return;
        requestedOwner = owner;
        requestedText = text;
        requestedX = targetX;
        requestedY = targetY;
        requestedWidth = targetWidth;
        requestedHeight = targetHeight;
        requestedAnchor = anchor;
        requestedDelayed = delayed;
    }

    public static void render(EvoGraphics g, float opacity, float boundsX, float boundsY,
            float boundsWidth, float boundsHeight) {
        long now = System.currentTimeMillis();
        Object owner = suppressed ? null : requestedOwner;
        // Owners are compared by reference; the timer also restarts when the same owner changes
        // its text.
        if (owner != hoverOwner || (owner != null && !requestedText.equals(hoverText))) {
            hoverOwner = owner;
            hoverText = owner != null ? requestedText : null;
            hoverSince = now;
        }
        // Undelayed requests are ready at once; for example, hover starting at 5000 ms is not
        // ready at 5999 but is at 6000.
        boolean ready = hoverOwner != null
                && (!requestedDelayed || now - hoverSince >= HOVER_DELAY_MS);
        // A new text is adopted only after the old one has faded near zero, so two texts never
        // cross-fade; the same text just follows its target's moves.
        if (ready && (requestedText.equals(activeText) || FADE.value() <= MIN_VISIBLE_ALPHA)) {
            activeText = requestedText;
            activeX = requestedX;
            activeY = requestedY;
            activeWidth = requestedWidth;
            activeHeight = requestedHeight;
            activeAnchor = requestedAnchor;
            FADE.animateTo(1F);
        } else {
            FADE.animateTo(0F);
        }
        // The spring is scaled by the caller's opacity; nothing is drawn before the first
        // activation.
        float alpha = FADE.update() * opacity;
        if (alpha <= MIN_VISIBLE_ALPHA || activeText == null) return;
        SizedFont font = TextRenderer.font(TextRole.CAPTION);
        float tipWidth = font.width(activeText) + PAD_X * 2F;
        float tipHeight = font.height() + PAD_Y * 2F;
        Anchor anchor = resolveAnchor(activeAnchor, tipWidth, tipHeight, boundsX, boundsY,
                boundsWidth, boundsHeight);
        float x = anchorX(anchor, tipWidth);
        float y = anchorY(anchor, tipHeight);
        float minX = boundsX + EDGE_MARGIN;
        float maxX = boundsX + boundsWidth - EDGE_MARGIN - tipWidth;
        float minY = boundsY + EDGE_MARGIN;
        float maxY = boundsY + boundsHeight - EDGE_MARGIN - tipHeight;
        // When the bounds are narrower than box plus margins, the box pins to the left or top
        // edge; for example, bounds width 50 and tipWidth 60 give maxX = boundsX - 14, so x =
        // boundsX + 4.
        x = maxX < minX ? minX : Math.min(Math.max(x, minX), maxX);
        y = maxY < minY ? minY : Math.min(Math.max(y, minY), maxY);
        float cx = x + tipWidth * 0.5F;
        float cy = y + tipHeight * 0.5F;
        // Grows from 0.92 to 1 about the box centre as the raw spring value rises, ignoring
        // opacity.
        float scale = REVEAL_SCALE_FROM + (1F - REVEAL_SCALE_FROM) * FADE.value();
        g.pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.pose().translate(-cx, -cy);
        ResolvedTheme theme = ResolvedTheme.current();
        Color fill = theme.color(ColorRole.BACKGROUND).mulAlpha(alpha * BACKDROP_OPACITY);
        Color rim = theme.color(ColorRole.OUTLINE_STRONG).mulAlpha(alpha);
        OverlayDrawer.shadow(g, x, y, tipWidth, tipHeight, RADIUS(), Elevation.FLOATING, alpha);
        // Drawn before the surface so it hides the inner half of the rotated square and only the
        // point shows.
        drawArrow(g, anchor, x, y, tipWidth, tipHeight, fill);
        g.drawSurface(SurfaceKind.TOOLTIP, x, y, tipWidth, tipHeight, RADIUS(), fill);
        OverlayDrawer.border(g, x, y, tipWidth, tipHeight, RADIUS(), rim);
        FontRenderer.beginBatch();
        g.drawText(font, activeText, x + PAD_X, y + PAD_Y, theme.color(ColorRole.ON_SURFACE).mulAlpha(alpha));
        FontRenderer.endBatch();
        g.popMatrix();
    }

    /**
     * The arrow sits on the box edge facing the target, placed along that edge at the target's
     * centre.
     */
    private static void drawArrow(EvoGraphics g, Anchor anchor, float x, float y, float width,
            float height, Color fill) {
        float arrowX;
        float arrowY;
        switch (anchor) {
            case RIGHT -> {
                arrowX = x;
                arrowY = clampArrow(activeY + activeHeight * 0.5F, y, height);
            }
            case LEFT -> {
                arrowX = x + width;
                arrowY = clampArrow(activeY + activeHeight * 0.5F, y, height);
            }
            case BELOW -> {
                arrowX = clampArrow(activeX + activeWidth * 0.5F, x, width);
                arrowY = y;
            }
            default -> {
                arrowX = clampArrow(activeX + activeWidth * 0.5F, x, width);
                arrowY = y + height;
            }
        }
        g.pushMatrix();
        g.pose().translate(arrowX, arrowY);
        g.pose().rotate(ARROW_ROTATION);
        g.drawRect(-ARROW_HALF, -ARROW_HALF, ARROW_HALF * 2F, ARROW_HALF * 2F, fill);
        g.popMatrix();
    }

    /**
     * Keeps the arrow clear of the rounded corners by the half size plus the corner radius at each
     * end.
     */
    private static float clampArrow(float value, float origin, float extent) {
        float inset = ARROW_HALF + RADIUS().topLeftRadius();
        return Math.min(Math.max(value, origin + inset), origin + extent - inset);
    }

    /**
     * Tests only the preferred side; if it fails, the opposite side is returned unchecked. For
     * example, target right 300, tip 80 and bounds right 380 give 384 > 376, so LEFT.
     */
    private static Anchor resolveAnchor(Anchor anchor, float tipWidth, float tipHeight,
            float boundsX, float boundsY, float boundsWidth, float boundsHeight) {
        return switch (anchor) {
            case RIGHT -> activeX + activeWidth + ANCHOR_GAP + tipWidth
                    <= boundsX + boundsWidth - EDGE_MARGIN ? Anchor.RIGHT : Anchor.LEFT;
            case LEFT -> activeX - ANCHOR_GAP - tipWidth >= boundsX + EDGE_MARGIN
                    ? Anchor.LEFT : Anchor.RIGHT;
            case ABOVE -> activeY - ANCHOR_GAP - tipHeight >= boundsY + EDGE_MARGIN
                    ? Anchor.ABOVE : Anchor.BELOW;
            default -> activeY + activeHeight + ANCHOR_GAP + tipHeight
                    <= boundsY + boundsHeight - EDGE_MARGIN ? Anchor.BELOW : Anchor.ABOVE;
        };
    }

    /**
     * Beside the target with a gap for RIGHT and LEFT, centred on it otherwise; anchorY mirrors
     * this vertically.
     */
    private static float anchorX(Anchor anchor, float tipWidth) {
        return switch (anchor) {
            case RIGHT -> activeX + activeWidth + ANCHOR_GAP;
            case LEFT -> activeX - ANCHOR_GAP - tipWidth;
            default -> activeX + (activeWidth - tipWidth) * 0.5F;
        };
    }

    private static float anchorY(Anchor anchor, float tipHeight) {
        return switch (anchor) {
            case ABOVE -> activeY - ANCHOR_GAP - tipHeight;
            case BELOW -> activeY + activeHeight + ANCHOR_GAP;
            default -> activeY + (activeHeight - tipHeight) * 0.5F;
        };
    }
}
