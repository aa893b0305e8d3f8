/*
 * Holds the values a renderer paints for one crosshair moment, in package-private fields that
 * CrosshairAnimation writes directly on each update. set copies a profile with no transition: the
 * style blend settles at 1 with the previous style equal to the current one, booleans become 0 or
 * 1, and the indicator extent is rounded up to a whole pixel.
 */
package evo.systems.base.modules.impl.crosshair;

/**
 * One crosshair sample, ready to be painted.
 */
public final class CrosshairFrame {
    private static final float VISIBLE = 1.0F;
    private static final float HIDDEN = 0.0F;
    private static final float SETTLED_BLEND = 1.0F;

    CrosshairStyle style = CrosshairStyle.CROSS;
    /**
     * This is the style CrosshairAnimation fades out while styleBlend climbs from 0 toward 1.
     */
    CrosshairStyle previousStyle = CrosshairStyle.CROSS;
    float styleBlend = SETTLED_BLEND;

    int color;
    float size;
    float thickness;
    float gap;
    float outline;
    float outlineOpacity;
    float outlineThickness;
    float opacity;
    float centerDot;
    float outerLines;
    float outerLength;
    float outerGap;
    float indicatorExtent;

    public static CrosshairFrame of(CrosshairProfile profile) {
        CrosshairFrame frame = new CrosshairFrame();
        frame.set(profile);
        return frame;
    }

    /** Settles this frame on the supplied profile. */
    public void set(CrosshairProfile profile) {
        style = profile.style();
        previousStyle = style;
        styleBlend = SETTLED_BLEND;
        color = profile.color();
        size = profile.size();
        thickness = profile.thickness();
        gap = profile.gap();
        outline = profile.outline() ? VISIBLE : HIDDEN;
        outlineOpacity = profile.outlineOpacity();
        outlineThickness = profile.outlineThickness();
        opacity = profile.opacity();
        centerDot = hasCenterDot(profile) ? VISIBLE : HIDDEN;
        outerLines = profile.outerLines() && profile.style().hasLines() ? VISIBLE : HIDDEN;
        outerLength = profile.outerLength();
        outerGap = profile.outerGap();
        indicatorExtent = (float) Math.ceil(CrosshairRenderer.restExtent(profile));
    }

    public CrosshairStyle style() {
        return style;
    }

    public int color() {
        return color;
    }

    public float thickness() {
        return thickness;
    }

    public float indicatorExtent() {
        return indicatorExtent;
    }

    static boolean hasCenterDot(CrosshairProfile profile) {
        // Some styles always have a dot whatever the profile says, while others show one only when
        // they allow it and the profile asks for it. && binds tighter than ||, so the second
        // clause is evaluated as one unit.
        return profile.style().alwaysHasCenterDot()
            || profile.style().allowsCenterDot() && profile.centerDot();
    }
}
