/*
 * Smooths a crosshair profile into one mutable frame by driving a spring for each numeric property
 * and two blend springs for style and color changes. The first update, or any explicit snap,
 * copies the profile straight into the frame and parks every spring on it; later updates step each
 * spring toward the profile's current values. Every call returns the same frame object, so callers
 * must read it before the next update overwrites it.
 */
package evo.systems.base.modules.impl.crosshair;

import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;
import evo.util.color.Color;

/** Owns all crosshair motion so renderers can draw a pure frame instead of owning state. */
public final class CrosshairAnimation {
    private static final float VISIBLE = 1.0F;
    private static final float HIDDEN = 0.0F;
    private static final float HALF_BLEND = 0.5F;
    private static final MotionRole SHAPE_MOTION = MotionRole.MEDIUM;

    private final CrosshairFrame frame = new CrosshairFrame();
    private final Spring size = Spring.layout(SHAPE_MOTION);
    private final Spring thickness = Spring.layout(SHAPE_MOTION);
    private final Spring gap = Spring.layout(SHAPE_MOTION);
    private final Spring outline = Spring.layout(SHAPE_MOTION);
    private final Spring outlineOpacity = Spring.layout(SHAPE_MOTION);
    private final Spring outlineThickness = Spring.layout(SHAPE_MOTION);
    private final Spring opacity = Spring.layout(SHAPE_MOTION);
    private final Spring centerDot = Spring.layout(SHAPE_MOTION);
    private final Spring outerLines = Spring.layout(SHAPE_MOTION);
    private final Spring outerLength = Spring.layout(SHAPE_MOTION);
    private final Spring outerGap = Spring.layout(SHAPE_MOTION);
    private final Spring indicatorExtent = Spring.layout(SHAPE_MOTION);
    /**
     * The two blend springs start settled at 1, which means the current style and color are fully
     * shown.
     */
    private final Spring styleBlend = Spring.layout(SHAPE_MOTION, 1.0F);
    private final Spring colorBlend = Spring.layout(SHAPE_MOTION, 1.0F);

    private CrosshairStyle targetStyle = CrosshairStyle.CROSS;
    private int colorFrom;
    private int colorTo;
    /**
     * Stays false until the first snap, so the first update jumps to the profile instead of
     * animating up from zero.
     */
    private boolean primed;

    public CrosshairFrame update(CrosshairProfile source) {
        if (!primed) {
            snap(source);
            return frame;
        }

        if (source.style() != targetStyle) {
            // A style change during a transition keeps whichever style dominates. Example: while
            // fading from CROSS to DOT at blend 0.7, a switch to a third style fades out DOT; at
            // blend 0.3 CROSS stays the outgoing style.
            frame.previousStyle = frame.styleBlend >= HALF_BLEND ? targetStyle : frame.previousStyle;
            targetStyle = source.style();
            // Restarting the blend at 0 makes every change fade the new style in over a full
            // transition.
            styleBlend.jumpTo(HIDDEN);
            styleBlend.animateTo(VISIBLE);
        }
        frame.style = targetStyle;
        frame.styleBlend = styleBlend.update();

        int targetColor = source.color();
        // A new color fades from the color currently on screen rather than from the old target, so
        // a change during a fade continues from where it is.
        if (targetColor != colorTo) {
            colorFrom = frame.color;
            colorTo = targetColor;
            colorBlend.jumpTo(HIDDEN);
            colorBlend.animateTo(VISIBLE);
        }
        frame.color = Color.mixRGB(colorFrom, colorTo, colorBlend.update(), VISIBLE);

        frame.size = size.update(source.size());
        frame.thickness = thickness.update(source.thickness());
        frame.gap = gap.update(source.gap());
        frame.outline = outline.update(source.outline() ? VISIBLE : HIDDEN);
        frame.outlineOpacity = outlineOpacity.update(source.outlineOpacity());
        frame.outlineThickness = outlineThickness.update(source.outlineThickness());
        frame.opacity = opacity.update(source.opacity());
        // Boolean toggles become targets of 0 or 1, so their springs fade the element in and out.
        frame.centerDot = centerDot.update(CrosshairFrame.hasCenterDot(source) ? VISIBLE : HIDDEN);
        frame.outerLines = outerLines.update(source.outerLines() && source.style().hasLines() ? VISIBLE : HIDDEN);
        frame.outerLength = outerLength.update(source.outerLength());
        frame.outerGap = outerGap.update(source.outerGap());
        // The extent is rounded up to a whole pixel before animating, the same value that snap and
        // CrosshairFrame.set store.
        frame.indicatorExtent = indicatorExtent.update((float) Math.ceil(CrosshairRenderer.restExtent(source)));
        return frame;
    }

    public void snap(CrosshairProfile source) {
        frame.set(source);
        targetStyle = frame.style;
        colorFrom = frame.color;
        colorTo = frame.color;
        styleBlend.jumpTo(VISIBLE);
        colorBlend.jumpTo(VISIBLE);

        size.jumpTo(frame.size);
        thickness.jumpTo(frame.thickness);
        gap.jumpTo(frame.gap);
        outline.jumpTo(frame.outline);
        outlineOpacity.jumpTo(frame.outlineOpacity);
        outlineThickness.jumpTo(frame.outlineThickness);
        opacity.jumpTo(frame.opacity);
        centerDot.jumpTo(frame.centerDot);
        outerLines.jumpTo(frame.outerLines);
        outerLength.jumpTo(frame.outerLength);
        outerGap.jumpTo(frame.outerGap);
        indicatorExtent.jumpTo(frame.indicatorExtent);
        primed = true;
    }

    public CrosshairFrame frame() {
        return frame;
    }
}
