/*
 * Paints a crosshair and its cooldown indicator in GUI space from values a CrosshairFrame already
 * holds, and measures how far that drawing reaches. draw picks the current style, or crossfades
 * the previous and current styles, and passes each to drawStyle. drawStyle runs drawElements
 * twice: first a black outline pass with every element grown by a bloom, then the colored pass on
 * top. drawElements sends each style to the line, dot, band or chevron painter and then adds the
 * center dot. restExtent, extent and cooldownExtent repeat the same geometry without drawing, and
 * the class keeps no state between calls.
 */
package evo.systems.base.modules.impl.crosshair;

import evo.render.EvoGraphics;
import evo.util.color.Color;

/**
 * Pure GUI-space painter for {@link CrosshairProfile} and {@link CrosshairFrame}: no settings, no
 * game state. Every element is drawn through {@link EvoGraphics#drawCoverageRect} or the matching
 * ring primitive. Endpoints and sizes are used as-is; the GUI scale and the per-frame pulse
 * ({@code extra}) are already composed by the time values arrive here.
 */
public final class CrosshairRenderer {

    /**
     * Opaque black, used for outlines, the bar frame and the ring track; Color.getRGBWithAlpha
     * replaces its alpha on each use.
     */
    private static final int OUTLINE_ARGB = 0xFF000000;

    /** Alpha at or below which an element is not drawn. */
    private static final float MIN_ALPHA = 0.002F;
    /** The center dot grows toward this minimum diameter for thin crosshairs. */
    private static final float CENTER_DOT_MIN = 2F;
    /**
     * Amount added to the center dot at most, scaled by how far the thickness is below
     * CENTER_DOT_MIN: thickness 1 gives 1 + 2 * 1 = 3, thickness 1.5 gives 2.5, and thickness 2 or
     * more adds nothing.
     */
    private static final float CENTER_DOT_GROWTH = 2F;
    /** Dots start rounding their corners above this diameter. */
    private static final float ROUND_DOT_START = 3F;
    private static final float JOIN_FADE = 1F;
    /** {@code 1/√2}: projects the chevron spoke onto an axis. */
    private static final float DIAGONAL = 0.7071067811865476F;
    /** Chevron spoke directions. */
    private static final float CHEVRON_RIGHT_ANGLE = (float) (Math.PI / 4.0);
    /**
     * 135°, the mirror image of the right spoke about the vertical axis.
     */
    private static final float CHEVRON_LEFT_ANGLE = (float) (3.0 * Math.PI / 4.0);

    /** Maximum scale reduction applied to a style while it crossfades. */
    private static final float STYLE_SHRINK = 0.2F;
    /** A full ring / full span. */
    private static final float FULL_PROGRESS = 1F;
    /**
     * A cooldown ring fill whose clamped sweep is at or below this is skipped, leaving only the
     * track.
     */
    private static final float MIN_VISIBLE_PROGRESS = 0.001F;

    /** Cooldown bar: distance below the indicator extent. */
    private static final float BAR_MARGIN = 3F;
    /**
     * Bar thickness in logical px; it is multiplied by the GUI scale when drawn.
     */
    private static final float BAR_HEIGHT = 2F;
    /** Width of the dark frame around the bar track. */
    private static final float BAR_FRAME = 1F;
    /**
     * Smallest half-width of the bar, so the full bar is at least 16 logical px wide even when the
     * indicator extent is tiny.
     */
    private static final float BAR_MIN_HALF_WIDTH = 8F;
    /** Alpha of the bar track, as a fraction of the level alpha. */
    private static final float BAR_TRACK_ALPHA = 0.55F;
    /** Cooldown ring: margin beyond the indicator extent; thickness; track alpha as a fraction of the level alpha. */
    private static final float RING_MARGIN = 3F;
    private static final float RING_THICKNESS = 2F;
    private static final float RING_TRACK_ALPHA = 0.35F;
    /** Extra radius added to the cooldown ring. */
    private static final float RING_ANTIALIAS_COMPENSATION = 1F;

    /**
     * Only static members; the class is never instantiated.
     */
    private CrosshairRenderer() {
    }

    /**
     * Half a pixel when the rounded {@code value} is odd, 0 when even: odd widths center on a pixel,
     * even widths land on a seam.
     */
    public static float parityHalf(final float value) {
        // The rounded value is tested with & 1, which also works for negatives in two's
        // complement: 3.4 and 2.6 both round to 3 and give 0.5, and 2.2 rounds to 2 and gives 0.
        return (Math.round(value) & 1) == 1 ? 0.5F : 0F;
    }

    /**
     * The resting extent (logical px) of a profile, with the line gaps snapped to their draw-time
     * parity; the outline thickness is added when the outline is enabled.
     */
    public static float restExtent(final CrosshairProfile profile) {
        // Worked example for CROSS: gap 2, thickness 1 (parity 0.5) and size 5 give 7.5; with
        // outer lines at outerGap 4 and outerLength 2 the outer reach is 6.5, so 7.5 wins; an
        // outline of thickness 1 then makes 8.5.
        final float extent = switch (profile.style()) {
            case CROSS, T_SHAPE -> {
                final float half = parityHalf(profile.thickness());
                final float main = profile.gap() + half + profile.size();
                // Outer arms count only when the profile enables them; otherwise 0 keeps the max
                // on the main arms.
                final float outer = profile.outerLines() ? profile.outerGap() + half + profile.outerLength() : 0F;
                yield Math.max(main, outer);
            }
            case DOT -> profile.size() * 0.5F;
            // A ring's radius plus half its thickness reaches its outer edge.
            case CIRCLE, CIRCLE_DOT -> profile.size() + profile.thickness() * 0.5F;
            // The chevron spoke runs diagonally, so its length plus thickness is projected onto
            // one axis by 1/√2.
            case CHEVRON -> (profile.size() + profile.thickness()) * DIAGONAL;
        };
        return profile.outline() ? extent + profile.outlineThickness() : extent;
    }

    /** The frame's render extent ({@code extra} = the pulse push), covering both styles while crossfading. */
    public static float extent(final CrosshairFrame frame, final float extra) {
        final float current = styleExtent(frame, frame.style, extra);
        // While the blend is still below 1 the previous style is on screen as well, so the extent
        // takes the larger of the two; once settled only the current style is measured.
        final float previous = frame.styleBlend < 1F ? styleExtent(frame, frame.previousStyle, extra) : 0F;
        return Math.max(current, previous);
    }

    /**
     * The indicator's own footprint below the crosshair (center-relative, {@code extra} pulse excluded).
     */
    public static float cooldownExtent(final CrosshairFrame frame, final CooldownIndicatorStyle indicator) {
        return switch (indicator) {
            // Reach of the bar below the center: margin 3, height 2 and frame 1, so 6 logical px
            // beyond the indicator extent.
            case BAR -> frame.indicatorExtent + BAR_MARGIN + BAR_HEIGHT + BAR_FRAME;
            case RING -> frame.indicatorExtent + RING_MARGIN + RING_THICKNESS;
            case SPREAD, OFF -> frame.indicatorExtent;
        };
    }

    /**
     * Paints one frame at ({@code centerX}, {@code centerY}): the current style, or a crossfade between
     * the previous and current styles while {@link CrosshairFrame#styleBlend} is below 1 (each faded
     * style is shrunk by up to {@link #STYLE_SHRINK}). {@code gap} (straight styles) and
     * {@code expansion} are the spread/pulse offsets, {@code color} the RGB, {@code levelAlpha} the
     * overall alpha multiplier.
     */
    public static void draw(final EvoGraphics graphics, final CrosshairFrame frame,
                            final float centerX, final float centerY, final float scale,
                            final float gap, final float expansion,
                            final int color, final float levelAlpha) {
        // Worked example at blend 0.25: the previous style gets scale × 0.95 and alpha × 0.75, the
        // current one scale × 0.85 and alpha × 0.25. At blend 0 the current style has alpha 0 and
        // drawStyle returns before drawing anything.
        final float blend = frame.styleBlend;
        if (blend >= FULL_PROGRESS) { // settled: only the current style
            drawStyle(graphics, frame, frame.style, centerX, centerY,
                    scale, gap, expansion, color, levelAlpha);
            return;
        }
        // The previous style is painted first so that the incoming style is drawn over it.
        drawStyle(graphics, frame, frame.previousStyle, centerX, centerY,
                scale * (1F - STYLE_SHRINK * blend), gap, expansion, color,
                levelAlpha * (1F - blend));
        drawStyle(graphics, frame, frame.style, centerX, centerY,
                scale * (1F - STYLE_SHRINK * (1F - blend)), gap, expansion, color,
                levelAlpha * blend);
    }

    /**
     * The cooldown progress bar at fill {@code progress}: a dark framed track at
     * {@link #BAR_TRACK_ALPHA} centered under the crosshair, and the fill drawn over it from the left.
     */
    public static void drawCooldownBar(final EvoGraphics graphics, final CrosshairFrame frame,
                                       final float centerX, final float centerY,
                                       final float scale,
                                       final float gapPixels, final float progress,
                                       final int color, final float levelAlpha) {
        // This is a half-width: indicatorExtent 5 at scale 2 with no gap gives max(8, 5) * 2 = 16,
        // a bar 32 px wide centered on centerX.
        final float width = Math.max(BAR_MIN_HALF_WIDTH, frame.indicatorExtent) * scale + gapPixels;
        final float top = centerY + (frame.indicatorExtent + BAR_MARGIN) * scale + gapPixels;
        final float left = centerX - width;
        final float innerWidth = width * 2F;
        final float height = BAR_HEIGHT * scale;
        final float frameWidth = BAR_FRAME * scale;
        // The dark frame is one frameWidth larger on every side than the track and is drawn first,
        // so the fill laid over it leaves a dark border.
        graphics.drawCoverageRect(left - frameWidth, top - frameWidth, innerWidth + frameWidth * 2F, height + frameWidth * 2F,
                Color.getRGBWithAlpha(OUTLINE_ARGB, BAR_TRACK_ALPHA * levelAlpha));
        // The fill starts at the left edge and its width is the clamped progress times the full
        // width, so it never leaves the track.
        graphics.drawCoverageRect(left, top, innerWidth * clampProgress(progress), height,
                Color.getRGBWithAlpha(color, frame.opacity * levelAlpha));
    }

    /**
     * The cooldown ring at fill {@code progress}: a full dark track at {@link #RING_TRACK_ALPHA} and the
     * fill arc over it, once the progress is visible.
     */
    public static void drawCooldownRing(final EvoGraphics graphics, final CrosshairFrame frame,
                                        final float centerX, final float centerY, final float scale,
                                        final float gapPixels, final float progress,
                                        final int color, final float levelAlpha) {
        // The radius sits beyond the indicator extent by the margin plus the extra compensation
        // pixel, all scaled, and the gap pixels are added unscaled.
        final float radius = (frame.indicatorExtent + RING_MARGIN + RING_ANTIALIAS_COMPENSATION) * scale + gapPixels;
        final float thickness = RING_THICKNESS * scale;
        // The track is always a full ring; the fill arc is drawn over it afterwards.
        drawBand(graphics, centerX, centerY, radius, thickness, FULL_PROGRESS, Color.getRGBWithAlpha(OUTLINE_ARGB, RING_TRACK_ALPHA * levelAlpha));
        final float sweep = clampProgress(progress);
        if (sweep > MIN_VISIBLE_PROGRESS) {
            drawBand(graphics, centerX, centerY, radius, thickness, sweep, Color.getRGBWithAlpha(color, frame.opacity * levelAlpha));
        }
    }

    /** Half-extent of {@code style}'s render at the frame's current size — outline/pulse included. */
    private static float styleExtent(final CrosshairFrame frame, final CrosshairStyle style, final float extra) {
        // This matches restExtent but uses the frame's live values: the pulse extra pushes the
        // gap-based and ring styles outward, while DOT and CHEVRON ignore it.
        final float base = switch (style) {
            case CROSS, T_SHAPE -> {
                final float main = frame.gap + extra + frame.size + parityHalf(frame.thickness);
                final float outer = frame.outerGap + extra + frame.outerLength + parityHalf(frame.thickness);
                // Here outerLines is a fade fraction, not a flag; outer arms faded to MIN_ALPHA or
                // below are not counted.
                yield frame.outerLines > MIN_ALPHA ? Math.max(main, outer) : main;
            }
            case DOT -> frame.size * 0.5F; // diameter = size
            case CIRCLE, CIRCLE_DOT -> frame.size + extra + frame.thickness * 0.5F;
            case CHEVRON -> (frame.size + frame.thickness) * DIAGONAL;
        };
        // The outline adds its thickness in proportion to the frame's outline fade, so a
        // half-faded outline counts for half its thickness.
        return base + frame.outlineThickness * frame.outline;
    }

    /**
     * Draws one style: the outline first (elements grown by the outline thickness, in black), then the
     * colored elements on top.
     */
    private static void drawStyle(final EvoGraphics graphics, final CrosshairFrame frame,
                                  final CrosshairStyle style,
                                  final float centerX, final float centerY,
                                  final float scale, final float gap, final float expansion,
                                  final int color, final float levelAlpha) {
        // Returning here also skips the outline pass, so a style faded out in a crossfade costs no
        // draw calls.
        if (levelAlpha <= MIN_ALPHA) return;
        // The outline's visibility is the product of its fade, its own opacity and the level
        // alpha; when any of them is near zero the outline pass is skipped.
        final float outlineAlpha = frame.outline * frame.outlineOpacity * levelAlpha;
        if (outlineAlpha > MIN_ALPHA) {
            // The outline thickness, scaled to pixels, is passed as the bloom that grows every
            // element, and fill=false stops the center seam cover from being drawn in black.
            drawElements(graphics, frame, style, centerX, centerY, scale, gap, expansion,
                    frame.outlineThickness * scale, OUTLINE_ARGB, outlineAlpha, false);
        }
        // The colored pass has no bloom, so it sits inside the black outline drawn before it.
        drawElements(graphics, frame, style, centerX, centerY, scale, gap, expansion,
                0F, color, frame.opacity * levelAlpha, true);
    }

    private static void drawElements(final EvoGraphics graphics, final CrosshairFrame frame,
                                     final CrosshairStyle style,
                                     final float centerX, final float centerY, final float scale,
                                     final float gap, final float expansion,
                                     final float bloom, final int color, final float alpha,
                                     final boolean fill) {
        // Dot, ring and chevron use this premultiplied color; the line styles build their own
        // colors, since the outer arms carry a different alpha.
        final int argb = Color.getRGBWithAlpha(color, alpha);
        // Only the line styles change this; for other styles the center dot fades by the frame's
        // centerDot value alone.
        float dotFade = 1F;
        switch (style) {
            case CROSS, T_SHAPE -> dotFade = drawLines(graphics, frame, style, centerX, centerY,
                    scale, gap, expansion, bloom, color, alpha, fill);
            case DOT -> drawDot(graphics, centerX, centerY, frame.size, scale, bloom, argb);
            case CIRCLE, CIRCLE_DOT -> drawBand(graphics, centerX, centerY,
                    (frame.size + expansion) * scale, frame.thickness * scale + bloom * 2F,
                    FULL_PROGRESS, argb);
            case CHEVRON -> drawChevron(graphics, frame, centerX, centerY, scale, bloom, argb);
        }
        final boolean withDot = style.alwaysHasCenterDot() || style.allowsCenterDot();
        // In the line styles dotFade holds the dot back while the seam cover fills the center, so
        // the two do not stack.
        final float dotAlpha = alpha * frame.centerDot * dotFade;
        if (withDot && dotAlpha > MIN_ALPHA) {
            // The dot is sized from the line thickness, not from frame.size, and takes the same
            // bloom, so its outline pass draws a larger black square behind it.
            drawDot(graphics, centerX, centerY, centerDotSize(frame.thickness), scale, bloom,
                    Color.getRGBWithAlpha(color, dotAlpha));
        }
    }

    /** The straight arms plus the optional outer pair; returns the fade factor for the center dot. */
    private static float drawLines(final EvoGraphics graphics, final CrosshairFrame frame,
                                   final CrosshairStyle style,
                                   final float centerX, final float centerY, final float scale,
                                   final float gap, final float expansion,
                                   final float bloom, final int color, final float alpha,
                                   final boolean gapFill) {
        final float thickness = frame.thickness * scale;
        // The base gap plus expansion, in pixels; the extra gap parameter is already in pixels and
        // is added separately.
        final float gapPixels = (frame.gap + expansion) * scale;
        final boolean top = style.hasTopLine();
        drawArmSet(graphics, centerX, centerY, gapPixels + gap, frame.size * scale,
                thickness, bloom, top, Color.getRGBWithAlpha(color, alpha));
        // Covers the center square opened by the extra gap; fades out as the base gap grows past one unit.
        final float seamCover = clamp01(FULL_PROGRESS - gapPixels / (FULL_PROGRESS * scale));
        // Only the colored pass draws the cover, and only when the extra gap has actually opened a
        // square at the center.
        if (gapFill && gap > 0F && seamCover > 0F) {
            graphics.drawCoverageRect(centerX - gap, centerY - gap, gap * 2F, gap * 2F,
                    Color.getRGBWithAlpha(color, alpha * seamCover));
        }
        // With the base gap at 0 the cover is full and dotFade is 0, so the center dot stays
        // hidden until the gap has grown.
        final float dotFade = FULL_PROGRESS - seamCover; // the center dot fades in as the cover fades out
        final float outerAlpha = alpha * frame.outerLines;
        if (outerAlpha > MIN_ALPHA) {
            // Outer arms move with the expansion and the extra gap exactly like the main arms, so
            // both sets spread together.
            final float outerGap = (frame.outerGap + expansion) * scale + gap;
            drawArmSet(graphics, centerX, centerY, outerGap, frame.outerLength * scale,
                    thickness, bloom, top, Color.getRGBWithAlpha(color, outerAlpha));
        }
        return dotFade;
    }

    private static void drawArmSet(final EvoGraphics graphics, final float centerX, final float centerY,
                                   final float innerGap, final float length, final float thickness, final float bloom,
                                   final boolean hasTopLine, final int color) {
        // Half the line thickness; each arm is a strip this far on either side of the center axis,
        // widened further by the bloom.
        final float strip = thickness * 0.5F;
        final float stripTop = centerY - strip - bloom;
        final float stripBottom = centerY + strip + bloom;
        final float stripLeft = centerX - strip - bloom;
        final float stripRight = centerX + strip + bloom;
        // Distance from the center to the far end of every arm, with the bloom added so the
        // outline also caps the tips.
        final float outerGap = innerGap + length + bloom;
        final float innerArm = innerGap - bloom; // < 0 once the gap folds past the center
        // Inner ends of the horizontal arms, clamped to the center.
        final float horizontalRightStart = Math.min(centerX - innerArm, centerX);
        final float horizontalLeftEnd = Math.max(centerX + innerArm, centerX);
        // Horizontal arms, left and right.
        graphics.drawCoverageRect(centerX - outerGap, stripTop,
                horizontalRightStart - (centerX - outerGap), stripBottom - stripTop, color);
        graphics.drawCoverageRect(horizontalLeftEnd, stripTop,
                centerX + outerGap - horizontalLeftEnd, stripBottom - stripTop, color);
        // Horizontal range of the vertical arms that is not already covered by the horizontal arms.
        final float horizontalSpanStart = Math.max(stripLeft, centerX - innerArm);
        final float horizontalSpanEnd = Math.min(stripRight, centerX + innerArm);
        // Vertical arms, top and bottom.
        if (hasTopLine) {
            drawVertical(graphics, stripLeft, stripRight, centerY - outerGap,
                    Math.min(centerY - innerArm, centerY),
                    stripTop, stripBottom, horizontalSpanStart, horizontalSpanEnd, color);
        }
        drawVertical(graphics, stripLeft, stripRight, Math.max(centerY + innerArm, centerY),
                centerY + outerGap, stripTop, stripBottom, horizontalSpanStart, horizontalSpanEnd, color);
    }

    /** A vertical span painted as up to three blocks: above the horizontal strip, below it, and within it. */
    private static void drawVertical(final EvoGraphics graphics,
                                     final float stripLeft, final float stripRight,
                                     final float spanTop, final float spanBottom,
                                     final float stripTop, final float stripBottom,
                                     final float horizontalSpanStart, final float horizontalSpanEnd,
                                     final int color) {
        // An empty or inverted span draws nothing.
        if (spanBottom <= spanTop) return;
        // The part of the span above the horizontal strip, cut off where the strip begins.
        final float topEnd = Math.min(spanBottom, stripTop);
        if (topEnd > spanTop) {
            graphics.drawCoverageRect(stripLeft, spanTop, stripRight - stripLeft, topEnd - spanTop, color);
        }
        final float bottomStart = Math.max(spanTop, stripBottom);
        if (spanBottom > bottomStart) {
            graphics.drawCoverageRect(stripLeft, bottomStart, stripRight - stripLeft, spanBottom - bottomStart, color);
        }
        // Inside the horizontal strip only the part not covered by the horizontal arms is drawn.
        final float seamTop = Math.max(spanTop, stripTop);
        final float seamBottom = Math.min(spanBottom, stripBottom);
        // Where the span crosses the strip, only the gap between the horizontal arms is filled, so
        // no pixel is painted twice and translucent arms keep a uniform alpha where they cross.
        if (seamBottom > seamTop && horizontalSpanEnd > horizontalSpanStart) {
            graphics.drawCoverageRect(horizontalSpanStart, seamTop,
                    horizontalSpanEnd - horizontalSpanStart, seamBottom - seamTop, color);
        }
    }

    /**
     * A square dot whose corner radius grows with the size above {@link #ROUND_DOT_START}.
     */
    private static void drawDot(final EvoGraphics graphics, final float centerX, final float centerY,
                                final float size, final float scale, final float bloom, final int color) {
        // Side length in pixels; the bloom grows every edge, so the side increases by twice the
        // bloom.
        final float side = size * scale + bloom * 2F;
        // The fifth argument is the corner radius: it rises from 0 at size 3 to half the side at
        // size 4 and beyond, so a dot of size 3.5 gets a quarter of its side as radius, and from 4
        // on it is fully rounded.
        graphics.drawCoverageRect(centerX - side * 0.5F, centerY - side * 0.5F, side, side,
                side * 0.5F * clamp01(size - ROUND_DOT_START), color);
    }

    /**
     * Two arms rotated to 45° and 135° about the center, each starting half a thickness behind it.
     */
    private static void drawChevron(final EvoGraphics graphics, final CrosshairFrame frame,
                                    final float centerX, final float centerY, final float scale,
                                    final float bloom, final int color) {
        final float thickness = frame.thickness * scale;
        final float strip = thickness * 0.5F;
        // A negative start makes each arm begin half a thickness, plus the bloom, behind the
        // center, so the two arms overlap at the apex and leave no notch.
        final float armStart = -strip - bloom;
        // The length covers the size plus the half-thickness behind the center, with the bloom
        // added at both ends.
        final float armLength = frame.size * scale + strip + bloom * 2F;
        final float armThickness = thickness + bloom * 2F;
        drawChevronArm(graphics, centerX, centerY, CHEVRON_RIGHT_ANGLE,
                armStart, armLength, armThickness, color);
        drawChevronArm(graphics, centerX, centerY, CHEVRON_LEFT_ANGLE,
                armStart, armLength, armThickness, color);
    }

    private static void drawChevronArm(final EvoGraphics graphics,
                                       final float centerX, final float centerY, final float angle,
                                       final float armStart, final float armLength,
                                       final float thickness, final int color) {
        // Pushed and popped as a pair so the translate and rotate act on this one arm only; the
        // rectangle is then given in arm-local coordinates running along the rotated x axis.
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);
        graphics.pose().rotate(angle);
        graphics.drawCoverageRect(armStart, -thickness * 0.5F, armLength, thickness, color);
        graphics.pose().popMatrix();
    }

    /** A ring band: at {@code fraction >= 1} a full ring, below it an arc of that fraction. */
    private static void drawBand(final EvoGraphics graphics, final float centerX, final float centerY,
                                 final float middleRadius, final float width,
                                 final float fraction, final int color) {
        // The band is drawn one pixel wider than asked, and the radius passed on is middleRadius
        // pushed out by half of that widened thickness.
        final float borderThickness = width + 1F;
        graphics.drawRing(centerX, centerY, middleRadius + borderThickness * 0.5F,
                borderThickness, fraction, color);
    }

    private static float centerDotSize(final float crosshairThickness) {
        // Thin lines get a larger dot: thickness 0.5 gives 0.5 + 2 * 1 = 2.5, and from thickness 2
        // on the dot equals the thickness.
        return crosshairThickness + CENTER_DOT_GROWTH * clamp01(CENTER_DOT_MIN - crosshairThickness);
    }

    private static float clampProgress(final float progress) {
        // Keeps cooldown progress within 0 to 1, so a fill never goes past a full bar or a full
        // ring.
        return Math.max(0F, Math.min(FULL_PROGRESS, progress));
    }

    private static float clamp01(final float value) {
        // Same bounds as clampProgress, used for fade factors and rounding amounts rather than
        // progress.
        return Math.max(0F, Math.min(FULL_PROGRESS, value));
    }
}
