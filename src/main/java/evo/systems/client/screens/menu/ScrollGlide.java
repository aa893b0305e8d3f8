/*
 * Auto-scrolls a list a short distance so that a hovered element, at its expanded height, fits
 * inside the viewport. update is called each frame with the element's hover state and geometry. On
 * hover entry it arms only if the pointer is moving and there was no recent manual scroll, and it
 * may first limit a glide already running. Once the pointer has rested, plan picks a small scroll
 * target, and tick keeps gliding to it until it arrives, times out, or the user scrolls by hand.
 */
package evo.systems.client.screens.menu;

import evo.systems.base.modules.impl.misc.InterfaceModule;

public final class ScrollGlide {

    private static final long REST_MILLIS = 260L;
    private static final long ENTRY_MOTION_WINDOW_MILLIS = 150L;
    private static final long MANUAL_SCROLL_QUIET_MILLIS = 450L;
    private static final long GLIDE_TIMEOUT_MILLIS = 900L;

    private static final float EDGE_MARGIN = 12f;
    private static final float MAX_NUDGE_VIEW_FRACTION = 0.22f;
    private static final float ARRIVAL_EPSILON = 1f;
    private static final float IN_FLIGHT_EPSILON = 0.5f;
    private static final float SETTLED_HOVER = 0.99f;

    private boolean wasHovered;
    private boolean armed;
    private boolean active;

    private float target;
    private long startedMillis;

    public void update(
            ClickGuiScreen screen,
            boolean hovered,
            float hover,
            float top,
            float closedHeight,
            float cardCount,
            float viewTop,
            float viewBottom
    ) {
        // Leaving hover resets everything, so the next hover counts as a fresh entry.
        if (!hovered) {
            wasHovered = false;
            cancel();
            return;
        }

        long now = System.currentTimeMillis();

        // Arming is decided once per hover, at the first frame the element is hovered.
        if (!wasHovered) {
            wasHovered = true;
            armed = enteredByPointer(screen, now);

            if (armed) {
                clampInFlightGlide(
                        screen,
                        top,
                        expandedHeight(closedHeight, cardCount),
                        viewTop,
                        viewBottom
                );
            }
        }

        // Planning runs at most once per hover, when the pointer has rested 260 ms, because armed
        // is cleared first.
        if (armed && screen.getPointerIntent().restMillis(now) >= REST_MILLIS) {
            armed = false;
            plan(
                    screen,
                    top,
                    expandedHeight(closedHeight, cardCount),
                    viewTop,
                    viewBottom,
                    now
            );
        }

        tick(screen, hover, now);
    }

    public void cancel() {
        armed = false;
        active = false;
    }

    /**
     * A pointer still moving within 150 ms counts as a real entry, not the list sliding under a
     * still pointer. A manual scroll within the last 450 ms blocks arming.
     */
    private static boolean enteredByPointer(ClickGuiScreen screen, long now) {
        return InterfaceModule.INSTANCE.isAutoScroll()
                && screen.getPointerIntent().restMillis(now) < ENTRY_MOTION_WINDOW_MILLIS
                && now - screen.getLastManualScrollTime() > MANUAL_SCROLL_QUIET_MILLIS;
    }

    private static float expandedHeight(float closedHeight, float cardCount) {
        float growth = cardCount > 0f
                ? closedHeight * HoverPlates.cardAmount(cardCount)
                : 0f;

        return closedHeight + growth;
    }

    private void plan(
            ClickGuiScreen screen,
            float top,
            float height,
            float viewTop,
            float viewBottom,
            long now
    ) {
        if (!InterfaceModule.INSTANCE.isAutoScroll()) {
            return;
        }

        float viewHeight = viewBottom - viewTop;

        if (viewHeight <= 0f || height > viewHeight) {
            return;
        }

        // The code takes getValue as a positive offset and negates the values it passes to glideTo
        // and reads from getTargetValue. alignTop is the scroll value that puts the element's top
        // 12 units below viewTop, and alignBottom is the value that puts its bottom 12 units above
        // viewBottom.
        float scroll = (float) screen.getScrollHandler().getValue();
        float absoluteTop = top + scroll;
        float alignTop = absoluteTop - viewTop - EDGE_MARGIN;
        float alignBottom = absoluteTop + height - viewBottom + EDGE_MARGIN;

        float scrollTarget;

        // Example: view 0..300, top 250, height 100, scroll 40 give alignTop 278 and alignBottom
        // 102, so the target is 102. The move of 62 is under the 66 limit (0.22 of 300), and the
        // element's new top is 188.
        if (top < viewTop) {
            scrollTarget = alignTop;
        } else if (top + height > viewBottom) {
            scrollTarget = Math.min(alignBottom, alignTop);
        } else {
            return;
        }

        scrollTarget = Math.max(0f, scrollTarget);

        // Only small nudges; large jumps would feel like the list runs away
        if (Math.abs(scrollTarget - scroll) > viewHeight * MAX_NUDGE_VIEW_FRACTION) {
            return;
        }

        // Skips the nudge if the pointer would not be over the element after the shift, so the
        // glide never moves hover onto a neighbour.
        if (!pointerStaysOnElement(screen, top - (scrollTarget - scroll), height)) {
            return;
        }

        target = -scrollTarget;
        startedMillis = now;
        active = true;
    }

    private static boolean pointerStaysOnElement(
            ClickGuiScreen screen,
            float localTop,
            float elementHeight
    ) {
        float pointerY = screen.getPointerIntent().localY();

        return !Float.isNaN(pointerY)
                && pointerY >= localTop
                && pointerY <= localTop + elementHeight;
    }

    /**
     * A glide is clamped only if it is still more than 0.5 from its target and the element plus
     * both margins fits, which is when alignTop is at least alignBottom. The target is then
     * limited to the range that keeps the element inside the margins.
     */
    private static void clampInFlightGlide(
            ClickGuiScreen screen,
            float top,
            float height,
            float viewTop,
            float viewBottom
    ) {
        SmoothScroll scroll = screen.getScrollHandler();

        if (!scroll.isGliding()) {
            return;
        }

        float current = (float) scroll.getValue();
        float gliding = (float) -scroll.getTargetValue();

        if (Math.abs(gliding - current) < IN_FLIGHT_EPSILON) {
            return;
        }

        float absoluteTop = top + current;
        float alignTop = absoluteTop - viewTop - EDGE_MARGIN;
        float alignBottom = absoluteTop + height - viewBottom + EDGE_MARGIN;

        if (alignTop < alignBottom) {
            return;
        }

        // Keep a running glide from carrying the hovered element out of view
        float clamped = Math.max(
                alignBottom,
                Math.min(alignTop, gliding)
        );

        if (clamped != gliding) {
            scroll.glideTo(-clamped);
        }
    }

    private void tick(ClickGuiScreen screen, float hover, long now) {
        if (!active) {
            return;
        }

        // The glide stops if auto-scroll is turned off, any manual scroll occurs after it started,
        // or 900 ms pass.
        if (!InterfaceModule.INSTANCE.isAutoScroll()
                || screen.getLastManualScrollTime() >= startedMillis
                || now - startedMillis > GLIDE_TIMEOUT_MILLIS) {
            active = false;
            return;
        }

        SmoothScroll scroll = screen.getScrollHandler();
        // The target is set again every frame. It is finished once the hover animation has settled
        // and the scroll is within 1 unit of the target.
        scroll.glideTo(target);

        if (hover >= SETTLED_HOVER
                && Math.abs((float) scroll.getValue() + target) < ARRIVAL_EPSILON) {
            active = false;
        }
    }
}
