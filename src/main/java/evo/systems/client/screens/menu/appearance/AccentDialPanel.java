/*
 * Draws the theme's accent gradient as a bar with a rotary dial beside it, and turns pointer drags
 * on the dial into a new accent angle on the Theme. render lays out both pieces each frame and
 * caches their bounds. drawDial, drawLabels and the mouse handlers then read those bounds, so
 * render must run before a click can start a drag. mouseClicked arms draggingDial and applies the
 * first angle at once; mouseDragged keeps writing the angle until mouseReleased clears the flag.
 * Hover easing comes from a HoverTracks instance keyed by HOVER_DIAL.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.BoundsCache;
import evo.render.CornerColors;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverTracks;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;

import java.util.Locale;

/**
 * The accent picker: a four-stop gradient bar with a drag dial beside it for turning the gradient.
 *
 * <p>Dragging the dial sets the accent angle from the pointer's angle around the dial's centre
 * ({@code atan2}, shown beneath in degrees). Hovering or dragging grows the knob, brightens the
 * accent ring around the dial and shows a tooltip. Hex readouts of the primary and second colours
 * sit at the bar's ends, the middle colour centred beneath the bar. The panel owns its drag state
 * and exposes it through {@link #isDragging()}.
 */
public final class AccentDialPanel {

    /**
     * The bar is centred vertically in a row as tall as the larger of this and DIAL_SIZE, so
     * beside the 26-pixel dial it sits 6 pixels down.
     */
    private static final float BAR_HEIGHT = 14f;
    /** The dial on the strip's right; the bar runs the rest of the row. */
    private static final float DIAL_SIZE = 26f;
    /**
     * Horizontal space between the bar's right end and the dial.
     */
    private static final float DIAL_GAP = 6f;
    /** The gap between the bar/dial row and the label row. */
    private static final float ROW_GAP = 4f;
    /**
     * Stroke width shared by the bar outline, the dial outline and the accent ring.
     */
    private static final float BORDER = 1f;
    /** The dots marking the accent angle from the dial's centre out to the knob. */
    private static final float SPOKE_THICKNESS = 1.4f;
    /**
     * With a 26-pixel dial the reach is 11, so the dots sit 2.2, 4.4, 6.6, 8.8 and 11 pixels from
     * the centre, the last one under the knob.
     */
    private static final int SPOKE_STEPS = 5;
    /** The knob riding the dial's edge at the accent angle. */
    private static final float DIAL_KNOB = 4f;
    /**
     * Pulls the spoke's end and the knob this far inside the dial's radius.
     */
    private static final float DIAL_INSET = 2f;
    /** The rest strength of the accent ring around the dial; hover charges it to full. */
    private static final float RING_ALPHA = 0.4f;
    /**
     * Radians-to-degrees factor: multiplying an atan2 result gives degrees, and dividing the
     * stored angle gives radians for cos and sin.
     */
    private static final float DEGREES = 57.295776f;
    private static final float HALF = 0.5f;
    /**
     * Added to negative atan2 results so that stored angles fall between 0 and 360.
     */
    private static final float FULL_TURN = 360f;
    /**
     * The two inner gradient samples, a third and two thirds of the way along the accent.
     */
    private static final float GRADIENT_SECOND_STOP = 1f / 3f;
    private static final float GRADIENT_THIRD_STOP = 2f / 3f;
    /**
     * Ring alpha at full hover; the ring moves from RING_ALPHA toward this as hover rises.
     */
    private static final float RING_HOVER_ALPHA = 1f;
    /**
     * Extra knob size at full hover, taking the knob from 4 to 5.5 pixels.
     */
    private static final float KNOB_HOVER_GROWTH = 1.5f;
    private static final String HEX_PREFIX = "#";
    /**
     * Two uppercase hex digits each for red, green and blue; alpha is not shown.
     */
    private static final String HEX_FORMAT = "%02X%02X%02X";
    private static final String ANGLE_SUFFIX = "°";

    private static final String DIAL_TOOLTIP = "Drag to turn the accent gradient";

    /** The hover track key for the dial. */
    private static final int HOVER_DIAL = 0;

    private final HoverTracks hover = new HoverTracks();
    private final BoundsCache barBounds = new BoundsCache();
    /**
     * The dial square from the last render. Hit-testing and the drag centre follow whatever layout
     * was last drawn.
     */
    private final BoundsCache dialBounds = new BoundsCache();
    /**
     * Set by mouseClicked and cleared only by mouseReleased. While it is set, the dial counts as
     * engaged even after the pointer leaves it.
     */
    private boolean draggingDial;

    /** The panel height: the tallest of the bar and dial, plus the gap and the hex row. */
    public float height() {
        // With the 26-pixel dial the row is 26 tall, so the result is 30 plus the MICRO text
        // height.
        return Math.max(BAR_HEIGHT, DIAL_SIZE) + ROW_GAP + TextRenderer.height(TextRole.MICRO);
    }

    /** Draw the bar above its readouts and the dial by its side; caches both hit bounds. */
    public void render(RenderContext context, float x, float y, float width, float alpha,
            Theme theme, float mouseX, float mouseY) {
        // The dial is pinned to the right edge, and the bar takes what is left after the gap.
        float dialX = x + width - DIAL_SIZE;
        // Floored at one pixel so a width narrower than dial plus gap never gives a zero or
        // negative bar. For example, width 200 puts dialX at x+174 and gives a 168-pixel bar.
        float barWidth = Math.max(dialX - DIAL_GAP - x, 1f);
        float rowHeight = Math.max(BAR_HEIGHT, DIAL_SIZE);
        // Centres the shorter element in the row: (26 - 14) * 0.5 puts the bar 6 pixels below y.
        float barY = y + (rowHeight - BAR_HEIGHT) * HALF;
        barBounds.set(x, barY, barWidth, BAR_HEIGHT);
        // Both bounds are cached before any drawing, so drawDial and drawLabels in this same call
        // use the current layout.
        dialBounds.set(dialX, y + (rowHeight - DIAL_SIZE) * HALF, DIAL_SIZE, DIAL_SIZE);

        // Four samples of the accent gradient, drawn as two halves with corner colours.
        Color stop0 = theme.getAccent().sample(0f).mulAlpha(alpha);
        // Each stop also takes the panel alpha, so the whole gradient fades with the screen.
        Color stop1 = theme.getAccent().sample(GRADIENT_SECOND_STOP).mulAlpha(alpha);
        Color stop2 = theme.getAccent().sample(GRADIENT_THIRD_STOP).mulAlpha(alpha);
        Color stop3 = theme.getAccent().sample(1f).mulAlpha(alpha);
        // The left half carries the samples at 0 and 1/3 and the right half those at 2/3 and 1,
        // each half spanning barWidth / 2.
        context.drawRoundedRect(x, barY, barWidth * HALF, BAR_HEIGHT, RadiusFactory.all(RadiusRole.CHIP),
                CornerColors.of(stop0, stop0, stop1, stop1));
        context.drawRoundedRect(x + barWidth * HALF, barY, barWidth * HALF, BAR_HEIGHT,
                RadiusFactory.all(RadiusRole.CHIP), CornerColors.of(stop2, stop2, stop3, stop3));
        // The outline is drawn once over the full width, after both halves, so it lies on top of
        // the seam.
        context.drawRoundedBorder(x, barY, barWidth, BAR_HEIGHT, BORDER,
                RadiusFactory.all(RadiusRole.CHIP), theme.getForegroundLightStroke().mulAlpha(alpha));

        // Runs after the bar; drawLabels below then centres the angle under the dial bounds set
        // this frame.
        drawDial(context, theme, alpha, mouseX, mouseY);

        // The label row starts below the full row height plus ROW_GAP, which matches height().
        drawLabels(context, theme, x, y + rowHeight + ROW_GAP, barWidth, alpha);
    }

    /**
     * The dial, drawn in code: a disc in the dark foreground, a line of dots from the centre toward
     * the accent angle, and a white knob at its end. Hover or drag grows the knob and brightens the
     * accent ring around the dial.
     */
    private void drawDial(RenderContext context, Theme theme, float alpha, float mouseX, float mouseY) {
        // The dial is engaged while dragging, or while the pointer is inside the dial square.
        boolean engaged = draggingDial || dialBounds.contains(mouseX, mouseY);
        float dialDiameter = dialBounds.width();
        // Centre of the dial; the square's width serves for its height too.
        float cx = dialBounds.x() + dialDiameter * HALF;
        float cy = dialBounds.y() + dialDiameter * HALF;

        context.drawRoundedRect(dialBounds.x(), dialBounds.y(), dialDiameter, dialDiameter,
                RadiusFactory.pill(dialDiameter), theme.getForegroundDark().mulAlpha(alpha));
        context.drawRoundedBorder(dialBounds.x(), dialBounds.y(), dialDiameter, dialDiameter, BORDER,
                RadiusFactory.pill(dialDiameter), theme.getForegroundLightStroke().mulAlpha(alpha));

        // The stored angle is in degrees; dividing by DEGREES gives radians.
        float angle = theme.getAccent().angle() / DEGREES;
        float spokeX = (float) Math.cos(angle);
        // Negated because screen y grows downward, so positive angles turn counter-clockwise on
        // screen, matching the flipped y in mouseDragged. An angle of 90 points straight up.
        float spokeY = -(float) Math.sin(angle);
        // Radius minus the inset: 26 * 0.5 - 2 = 11.
        float spokeReach = dialDiameter * HALF - DIAL_INSET;
        Color spokeColour = theme.getColor().mulAlpha(alpha);
        for (int step = 1; step <= SPOKE_STEPS; step++) {
            // Even spacing out to the full reach; the last step lands exactly where the knob is
            // drawn.
            float reach = spokeReach * step / (float) SPOKE_STEPS;
            float spokeSize = SPOKE_THICKNESS;
            context.drawRoundedRect(cx + spokeX * reach - spokeSize * HALF,
                    cy + spokeY * reach - spokeSize * HALF, spokeSize, spokeSize,
                    RadiusFactory.pill(spokeSize), spokeColour);
        }

        // The hover level eases, so the knob's growth and the ring's charge ease instead of snapping.
        float hoverLevel = hover.hover(HOVER_DIAL, engaged);
        // At hoverLevel 0.5 the knob is 4 + 1.5 * 0.5 = 4.75 pixels.
        float swell = DIAL_KNOB + KNOB_HOVER_GROWTH * hoverLevel;
        // Centres the knob on the spoke's far end by offsetting half its size on each axis.
        context.drawRoundedRect(cx + spokeX * spokeReach - swell * HALF, cy + spokeY * spokeReach - swell * HALF,
                swell, swell, RadiusFactory.pill(swell), theme.getWhite().mulAlpha(alpha));

        // The accent ring: faint at rest, full strength under hover.
        float ringAlpha = RING_ALPHA + (RING_HOVER_ALPHA - RING_ALPHA) * hoverLevel;
        // Drawn over the base outline with the same stroke. At hoverLevel 0.5 its alpha is 0.4 +
        // 0.6 * 0.5 = 0.7 times the panel alpha.
        context.drawRoundedBorder(dialBounds.x(), dialBounds.y(), dialDiameter, dialDiameter, BORDER,
                RadiusFactory.pill(dialDiameter), theme.getColor().mulAlpha(alpha * ringAlpha));
        // The tooltip appears only once the eased hover passes halfway, so a pointer that only
        // brushes the dial does not flash it.
        if (hoverLevel > HALF) {
            Tooltips.tooltip(this, DIAL_TOOLTIP, dialBounds.x(), dialBounds.y(),
                    dialDiameter, dialDiameter, Tooltips.Anchor.LEFT);
        }
    }

    /** Primary hex at the left, second hex at the right, middle hex centred under the bar, the angle under the dial. */
    private void drawLabels(RenderContext context, Theme theme, float x, float y, float width, float alpha) {
        // Every label uses MICRO, the same size height() reserves for this row.
        SizedFont font = TextRenderer.font(TextRole.MICRO);
        Color primary = theme.getGrayLight().mulAlpha(alpha);
        String primaryHex = hex(theme.getColor());
        String secondHex = hex(theme.getSecondColor());
        context.drawText(font, primaryHex, x, y, primary);
        // Right-aligned so the second colour's text ends at the bar's right end.
        context.drawText(font, secondHex, x + width - font.width(secondHex), y, primary);
        // The accent angle, centred under the dial.
        String angleText = Math.round(theme.getAccent().angle()) + ANGLE_SUFFIX;
        // Centred on the dial using this frame's dialBounds. Math.round makes an angle of 359.6
        // read as 360°.
        context.drawText(font, angleText, dialBounds.x() + (dialBounds.width() - font.width(angleText)) * HALF, y, primary);
        String middleHex = hex(theme.getMiddleColor());
        // Centred across the bar's width, between the two end readouts.
        context.drawText(font, middleHex, x + (width - font.width(middleHex)) * HALF, y, primary);
    }

    /** Start a drag on the dial; report whether the click was the panel's to take. */
    public boolean mouseClicked(double mouseX, double mouseY, Theme theme) {
        // Invalid bounds mean no render has laid out the dial yet, so the click is not taken.
        if (!dialBounds.isValid() || !dialBounds.contains(mouseX, mouseY)) return false;
        draggingDial = true;
        // Applies the angle under the click at once, so a click without any movement still turns
        // the gradient.
        mouseDragged(mouseX, mouseY, theme);
        return true;
    }

    /**
     * Track a drag around the dial's centre: the pointer's angle, in degrees from 0 to 360, becomes
     * the accent angle.
     */
    public void mouseDragged(double mouseX, double mouseY, Theme theme) {
        // Ignores drags that did not start on the dial, and drags with a null theme.
        if (!draggingDial || theme == null) return;
        float cx = dialBounds.x() + dialBounds.width() * HALF;
        float cy = dialBounds.y() + dialBounds.height() * HALF;
        // The y difference is flipped because screen y grows downward. A pointer straight above
        // the centre gives atan2(positive, 0), which is 90 degrees; straight left gives 180.
        float angle = (float) Math.atan2(cy - mouseY, mouseX - cx) * DEGREES;
        // Maps atan2's negative half into the upper range: straight below the centre gives -90,
        // stored as 270.
        if (angle < 0f) angle += FULL_TURN;
        // Writes a copy of the accent with only the angle replaced back into the theme.
        theme.setAccent(theme.getAccent().withAngle(angle));
    }

    /** End any drag. */
    public void mouseReleased() {
        draggingDial = false;
    }

    /** True while a drag on the dial is live. */
    public boolean isDragging() {
        return draggingDial;
    }

    private static String hex(Color color) {
        // Locale.US keeps the output in ASCII hex digits whatever the default locale. Channels
        // 255, 128 and 0 give "#FF8000".
        return HEX_PREFIX + String.format(Locale.US, HEX_FORMAT,
                color.getRed(), color.getGreen(), color.getBlue());
    }
}
