/*
 * Draws and drives a vertical scroll bar lane for a scrollable list. measure runs every frame
 * before render, press or dragTo, and stores the lane geometry, clamped scroll and thumb position
 * that the other methods read. press records where the thumb was grabbed, dragTo turns pointer Y
 * into a scroll amount for the caller to apply, and release ends the drag. render animates the bar
 * between a thin idle state and a wider active state with springs.
 */
package evo.systems.client.screens.menu;

import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import net.minecraft.util.Mth;

public final class ScrollBar {

    public static final float IDLE_WIDTH = 3.5f;

    private static final float ACTIVE_WIDTH = 6f;
    private static final float GRAB_PADDING = 3f;

    private static final float TRACK_ALPHA = 0.45f;
    private static final float THUMB_IDLE_ALPHA = 0.34f;
    private static final float THUMB_ACTIVE_ALPHA = 0.90f;

    private static final float MIN_THUMB_HEIGHT = 20f;
    private static final float MIN_TRAVEL = 1f;

    private static final float ACTIVITY_EPSILON = 0.001f;

    private static final long IDLE_DELAY_MS = 900L;

    private static final String TOOLTIP = "Drag to scroll the list";

    /**
     * activity blends width and alpha between idle and active, hover gates the tooltip, and
     * thumbHeightAnimation smooths changes in thumb size.
     */
    private final Spring activity = Spring.layout(MotionRole.MEDIUM, 0f);
    private final Spring hover = HoverPlates.spring();
    private final Spring thumbHeightAnimation = Spring.layout(MotionRole.FAST, 0f);

    private final boolean tooltips;

    private float laneX;
    private float laneY;
    private float laneWidth = IDLE_WIDTH;
    private float laneHeight;

    private float thumbY;
    private float thumbHeight;
    private float travel = 1f;

    private float maxScroll;
    private float scroll;

    private float grabOffset;

    private boolean dragging;
    private boolean sized;

    private long lastScrollMillis;

    public ScrollBar() {
        this(false);
    }

    public ScrollBar(boolean tooltips) {
        this.tooltips = tooltips;
    }

    /**
     * totalScroll is the largest scroll offset, clamped to at least 0, and viewScroll is clamped
     * into 0..maxScroll. Without scroll range or lane height, the thumb collapses and the method
     * stops before the division by maxScroll below.
     */
    public void measure(
            float laneX,
            float laneY,
            float laneWidth,
            float laneHeight,
            float totalScroll,
            float viewScroll
    ) {
        this.laneX = laneX;
        this.laneY = laneY;
        this.laneWidth = laneWidth;
        this.laneHeight = laneHeight;

        maxScroll = Math.max(0f, totalScroll);
        scroll = Mth.clamp(viewScroll, 0f, maxScroll);

        if (!isActive()) {
            thumbHeight = 0f;
            thumbY = laneY;
            travel = 1f;
            return;
        }

        // The thumb height is proportional to the visible share of the content, between 20 and the
        // lane height. For example, lane 200 and maxScroll 300 give 200*200/500 = 80, so travel is
        // 120, and scroll 150 puts the thumb 60 below laneY.
        float content = laneHeight + maxScroll;
        float targetHeight = Math.min(
                laneHeight,
                Math.max(laneHeight * (laneHeight / content), MIN_THUMB_HEIGHT)
        );

        // The first active measure snaps the spring to the target so the thumb does not grow from
        // zero. The sized flag is never cleared afterwards.
        if (!sized) {
            sized = true;
            thumbHeightAnimation.jumpTo(targetHeight);
        }

        thumbHeight = Math.min(laneHeight, thumbHeightAnimation.update(targetHeight));
        travel = Math.max(MIN_TRAVEL, laneHeight - thumbHeight);
        thumbY = laneY + travel * (scroll / maxScroll);
    }

    public boolean isActive() {
        return maxScroll > 0f && laneHeight > 0f;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isOver(double mouseX, double mouseY) {
        if (!isActive()) {
            return false;
        }

        // Hit area is wider than the drawn lane so the bar is easier to grab
        float hitWidth = Math.max(laneWidth, ACTIVE_WIDTH) + GRAB_PADDING * 2f;

        // The hit box ends 3 units past the lane's right edge and extends left. With a 3.5-wide
        // lane, hitWidth is 12 and it spans laneX-5.5 to laneX+6.5.
        return MathUtil.isHovered(
                mouseX,
                mouseY,
                laneX + laneWidth - hitWidth + GRAB_PADDING,
                laneY,
                hitWidth,
                laneHeight
        );
    }

    public boolean press(double mouseX, double mouseY) {
        if (!isOver(mouseX, mouseY)) {
            return false;
        }

        dragging = true;
        // Clamping keeps the offset inside the thumb, so a press above the thumb grabs its top and
        // a press below grabs its bottom.
        grabOffset = Mth.clamp((float) mouseY - thumbY, 0f, thumbHeight);
        lastScrollMillis = System.currentTimeMillis();

        return true;
    }

    /**
     * Reverses the measure mapping: the pointer minus the grab offset, over travel, clamped to
     * 0..1 and scaled by maxScroll. It does not check dragging and does not change the scroll
     * itself.
     */
    public float dragTo(double mouseY) {
        lastScrollMillis = System.currentTimeMillis();

        float progress = Mth.clamp(
                ((float) mouseY - laneY - grabOffset) / travel,
                0f,
                1f
        );

        return progress * maxScroll;
    }

    public void release() {
        dragging = false;
    }

    public void notifyScrolled() {
        lastScrollMillis = System.currentTimeMillis();
    }

    public void render(
            EvoGraphics graphics,
            Theme theme,
            float enabledAlpha,
            float mouseX,
            float mouseY,
            boolean complete
    ) {
        // Snapping both springs to 0 makes the bar reappear idle when it becomes active again.
        if (!isActive()) {
            activity.jumpTo(0f);
            hover.jumpTo(0f);
            return;
        }

        boolean active = isOver(mouseX, mouseY);
        boolean freshScroll =
                System.currentTimeMillis() - lastScrollMillis < IDLE_DELAY_MS;

        // The bar stays expanded while dragged, hovered, within 900 ms of the last scroll, or
        // while complete is false.
        float target = dragging || active || freshScroll || !complete
                ? 1f
                : 0f;

        float activityAmount = activity.update(target);
        // The width grows from the lane width toward 6, and x moves left by the same amount, so
        // the right edge stays fixed.
        float width = laneWidth + (ACTIVE_WIDTH - laneWidth) * activityAmount;
        float x = laneX + laneWidth - width;
        CornerRadii radius = RadiusFactory.pill(width);

        if (activityAmount > ACTIVITY_EPSILON) {
            graphics.drawSurface(
                    SurfaceKind.CONTROL,
                    x,
                    laneY,
                    width,
                    laneHeight,
                    radius,
                    theme.getForegroundLight().getRGBWithAlpha(
                            enabledAlpha * TRACK_ALPHA * activityAmount
                    )
            );
        }

        Color thumbColor = dragging
                ? theme.getColor()
                : ResolvedTheme.current().color(ColorRole.ON_SURFACE_MUTED);

        graphics.drawSurface(
                SurfaceKind.CONTROL,
                x,
                thumbY,
                width,
                thumbHeight,
                radius,
                thumbColor.getRGBWithAlpha(
                        enabledAlpha * (
                                THUMB_IDLE_ALPHA
                                        + (THUMB_ACTIVE_ALPHA - THUMB_IDLE_ALPHA) * activityAmount
                        )
                )
        );

        float highlight = hover.update(active ? 1f : 0f);

        // Shown only when enabled in the constructor and after the hover spring passes its
        // midpoint, so a brief pass over the bar does not trigger it.
        if (tooltips && highlight > 0.5f) {
            Tooltips.tooltip(
                    this,
                    TOOLTIP,
                    x,
                    thumbY,
                    width,
                    thumbHeight,
                    Tooltips.Anchor.LEFT
            );
        }
    }
}
