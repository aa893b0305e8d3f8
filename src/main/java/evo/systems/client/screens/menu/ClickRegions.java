/*
 * Per-frame registry of click targets. The draw pass calls clear, optionally narrows the clip, and
 * adds rects as it paints; clicks and hover checks then scan from the newest region to the oldest.
 * Rect i in the RectList always pairs with action i, because add is the only writer and appends to
 * both or to neither. The clip is sticky: it applies to every add until clip is called again,
 * clipReset runs, or clear resets it.
 */
package evo.systems.client.screens.menu;

import evo.render.RectList;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered click-hit regions for one rendered screen. The draw pass registers
 * every interactive rect as it renders, so registration order is layering
 * order, and a click resolves topmost-wins — the last-registered region is
 * considered first.
 *
 * <p>The shapes live in a {@link RectList} and the ordered actions are parallel.
 * A consumer re-registers each frame ({@link #clear()} first).
 */
public final class ClickRegions {

    /**
     * The left and top edges use this value negated, so max(x, −MAX_VALUE) leaves x unchanged.
     */
    private static final float NO_CLIP = Float.MAX_VALUE;

    /** The ordered shapes. Parallel to {@link #actions}. */
    private final RectList bounds = new RectList();

    private final List<Hit> actions = new ArrayList<>();

    /** The live clip every subsequent {@link #add} intersects its rect against before it is stored. All bounds
     * infinite by default (a no-op clamp) until narrowed. */
    private float clipLeft = -NO_CLIP, clipTop = -NO_CLIP;

    private float clipRight = Float.MAX_VALUE, clipBottom = Float.MAX_VALUE;

    /** Drop every region — call at the top of each draw pass before re-registering. */
    public void clear() {
        // Resetting the clip here stops a clip left from the previous pass from trimming this
        // pass's first regions.
        this.bounds.clear();
        this.actions.clear();
        clipReset();
    }

    /** Set the live clip. */

    public void clip(final float left, final float top, final float right, final float bottom) {
        this.clipLeft = left;
        this.clipTop = top;
        this.clipRight = right;
        this.clipBottom = bottom;
    }

    /** Reset the clip to no-op. */
    public void clipReset() {
        this.clipLeft = -NO_CLIP;
        this.clipTop = -NO_CLIP;
        this.clipRight = Float.MAX_VALUE;
        this.clipBottom = Float.MAX_VALUE;
    }

    /** Register a cursor-reactive hit rect: {@code action} receives the click's cursor (mx, my). Empty rects, a null
     * action, or rects clipped away entirely register nothing. */
    public void add(final float x, final float y, final float width, final float height,
                    final Hit action) {
        if (width <= 0F || height <= 0F || action == null) {
            return;
        }

        // The stored rect is the intersection with the clip, e.g. x 10 with width 20 under a clip
        // right of 25 is stored as 10..25 with width 15; a rect wholly outside the clip fails the
        // check below and adds nothing.
        final float left = Math.max(x, this.clipLeft);
        final float top = Math.max(y, this.clipTop);
        final float right = Math.min(x + width, this.clipRight);
        final float bottom = Math.min(y + height, this.clipBottom);
        if (right <= left || bottom <= top) {
            return;
        }

        this.bounds.add(left, top, right - left, bottom - top);
        this.actions.add(action);
    }

    /** Cursor-blind convenience: a plain press that needs no cursor and always consumes the click. */

    public void add(final float x, final float y, final float width, final float height, final Runnable action) {
        // The wrapper returns true, so a Runnable region always consumes the click and never lets
        // it fall through.
        add(x, y, width, height, (mx, my) -> {
            action.run();
            return true;
        });
    }

    /** Run the topmost region whose bounds contain {@code (mx, my)}. A region that declines lets the click fall
     * through to the next lower one. Returns whether one consumed the click. */
    public boolean click(final double mx, final double my) {
        for (int i = this.actions.size() - 1; i >= 0; i--) {
            // The action runs only when the point is inside the rect; a false return moves the
            // scan on to the next older region.
            if (this.bounds.contains(i, mx, my) && this.actions.get(i).act(mx, my)) {
                return true;
            }
        }

        return false;
    }

    /** Whether any registered region contains {@code (mx, my)} — the same ordered scan {@link #click} runs, without
     * invoking an action. */
    public boolean contains(final double mx, final double my) {
        // This check ignores what the actions would return, so it can report true where click
        // returns false because every containing region declines.
        for (int i = this.actions.size() - 1; i >= 0; i--) {
            if (this.bounds.contains(i, mx, my)) {
                return true;
            }
        }

        return false;
    }

    /** How many hit rects are registered this pass. Reset by {@link #clear()}; clipped adds count nothing. */
    public int size() {
        return this.actions.size();
    }

    @FunctionalInterface
    public interface Hit {

        /** Act on a click at {@code (mx, my)}; return whether it was consumed, so dispatch can fall through to a
         * lower region. */
        boolean act(double mx, double my);
    }
}
