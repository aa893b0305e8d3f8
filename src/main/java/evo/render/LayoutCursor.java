/*
 * Tracks a rectangle of bounds, a moving cursor inside it, and the slot handed out by the latest
 * row, column or columnFromEnd call. Callers call begin, then optionally inset, then place items.
 * After each placement they read x, y, width, height or the center and end helpers, which always
 * describe that latest slot. Rows move the cursor down and return to the left edge; columns move
 * it right. columnFromEnd instead shrinks the bounds from the right, so later columns and
 * remainingWidth leave room for it. One instance can be reused across frames, because begin resets
 * bounds and cursor.
 */
package evo.render;

import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.util.MouseUtil;

// Reusable layout cursor for row/column layouts. Bounds are set up-front, then rows advance a vertical
// cursor, while columns operate horizontally. An optional gap is added after each item.
public final class LayoutCursor {
    /**
     * Bounds can shrink after begin through inset and columnFromEnd.
     */
    private float boundsX;
    private float boundsY;
    private float boundsWidth;
    private float boundsHeight;

    /**
     * Next free position; it can pass the bounds, and the remaining-space methods clamp that case
     * to zero.
     */
    private float cursorX;
    private float cursorY;

    /**
     * Slot from the most recent placement; begin does not clear it.
     */
    private float lastX;
    private float lastY;
    private float lastWidth;
    private float lastHeight;

    public LayoutCursor begin(float x, float y, float width, float height) {
        this.boundsX = x;
        this.boundsY = y;
        this.boundsWidth = width;
        this.boundsHeight = height;
        this.cursorX = x;
        this.cursorY = y;
        return this;
    }

    public LayoutCursor begin(BoundsCache bounds) {
        return begin(bounds.x(), bounds.y(), bounds.width(), bounds.height());
    }

    public LayoutCursor inset(float padding) {
        return inset(padding, padding);
    }

    public LayoutCursor inset(SpacingStep step) {
        float p = ResolvedTheme.current().spacing(step);
        return inset(p, p);
    }

    /**
     * Padding is removed from both sides and the size is clamped at zero; for example, width 100
     * with padding 8 becomes x + 8, width 84. The cursor is reset, so any placement made before
     * inset is discarded.
     */
    public LayoutCursor inset(float paddingX, float paddingY) {
        boundsX += paddingX;
        boundsY += paddingY;
        boundsWidth = Math.max(0, boundsWidth - paddingX * 2);
        boundsHeight = Math.max(0, boundsHeight - paddingY * 2);
        cursorX = boundsX;
        cursorY = boundsY;
        return this;
    }

    public LayoutCursor row(float height) {
        return row(height, 0);
    }

    public LayoutCursor row(float height, SpacingStep step) {
        return row(height, ResolvedTheme.current().spacing(step));
    }

    /**
     * A row spans the full current bounds width. The gap is added to the cursor but not to the
     * slot height, and cursorX returns to the left edge so columns after a row start fresh.
     */
    public LayoutCursor row(float height, float gap) {
        lastX = boundsX;
        lastY = cursorY;
        lastWidth = boundsWidth;
        lastHeight = height;
        cursorY += height + gap;
        cursorX = boundsX;
        return this;
    }

    public LayoutCursor column(float width) {
        return column(width, 0);
    }

    public LayoutCursor column(float width, SpacingStep step) {
        return column(width, ResolvedTheme.current().spacing(step));
    }

    /**
     * A column's slot takes the full bounds height from the current cursorY, even if rows have
     * already moved the cursor down. Only cursorX advances.
     */
    public LayoutCursor column(float width, float gap) {
        lastX = cursorX;
        lastY = cursorY;
        lastWidth = width;
        lastHeight = boundsHeight;
        cursorX += width + gap;
        return this;
    }

    // Reserves a fixed-width slot at the trailing (right) edge of the remaining bounds, then shrinks the
    // available width so leading columns never overlap it. Use for pinned trailing controls while the
    // rest of the row flows left-to-right.
    public LayoutCursor columnFromEnd(float width, float gap) {
        // Example: bounds x 0, width 200, slot width 40, gap 4 puts the slot at x 160 and leaves
        // boundsWidth 156. cursorX is not moved.
        lastWidth = width;
        lastHeight = boundsHeight;
        lastY = cursorY;
        lastX = boundsX + boundsWidth - width;
        boundsWidth = Math.max(0, boundsWidth - width - gap);
        return this;
    }

    /**
     * Moves the cursor only; the last slot stays as it was.
     */
    public LayoutCursor skip(float amount) {
        cursorY += amount;
        return this;
    }

    public LayoutCursor skipX(float amount) {
        cursorX += amount;
        return this;
    }

    public float x() {
        return lastX;
    }

    public float y() {
        return lastY;
    }

    public float width() {
        return lastWidth;
    }

    public float height() {
        return lastHeight;
    }

    /**
     * Centers an item inside the last slot, giving for example lastY 10, slot height 20, item 8 a
     * result of 16.
     */
    public float centerY(float itemHeight) {
        return lastY + (lastHeight - itemHeight) * 0.5f;
    }

    public float centerX(float itemWidth) {
        return lastX + (lastWidth - itemWidth) * 0.5f;
    }

    public float endX() {
        return lastX + lastWidth;
    }

    public float endY() {
        return lastY + lastHeight;
    }

    /**
     * Includes the trailing gap of the last row, since row adds the gap to cursorY.
     */
    public float consumedHeight() {
        return cursorY - boundsY;
    }

    public float consumedWidth() {
        return cursorX - boundsX;
    }

    public float remainingHeight() {
        return Math.max(0, boundsY + boundsHeight - cursorY);
    }

    public float remainingWidth() {
        return Math.max(0, boundsX + boundsWidth - cursorX);
    }

    /**
     * Hit-tests the last placed slot, not the whole bounds.
     */
    public boolean contains(double mouseX, double mouseY) {
        return MouseUtil.isHovered(lastX, lastY, lastWidth, lastHeight, mouseX, mouseY);
    }

    /**
     * Example: width 200, 3 columns, gap 10 gives (200 - 20) / 3 = 60. Zero or negative counts
     * return the whole width instead of dividing by zero.
     */
    public float gridColumnWidth(int columns, float gap) {
        if (columns <= 0) {
            return boundsWidth;
        }
        return (boundsWidth - gap * (columns - 1)) / columns;
    }
}
