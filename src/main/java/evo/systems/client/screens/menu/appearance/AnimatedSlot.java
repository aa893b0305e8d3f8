/*
 * Positions a grid slot with two layout springs that chase the target passed to update, and keeps
 * a separate card hover spring. update must be called every frame; x() and y() return what the
 * last update produced, or 0 before the first call. enter only sets a flag, and its offset takes
 * effect on the following update.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;
import evo.systems.client.screens.menu.HoverPlates;

/**
 * A grid slot animating between layout positions, with its own card hover spring.
 */
public final class AnimatedSlot {

    private final Spring x = Spring.layout(MotionRole.FAST, 0f);
    private final Spring y = Spring.layout(MotionRole.SETTLED, 0f);
    private final Spring hover = HoverPlates.cardSpring();
    private boolean placed;
    private boolean entering;
    private float enterOffset;
    private float currentX;
    private float currentY;

    /** On the next update, start {@code offset} away from the slot's home on the y axis and ease in. */
    public void enter(float offset) {
        this.entering = true;
        this.enterOffset = offset;
    }

    /** Pull toward the laid-out position — snapping on first placement and on entry. */
    public void update(float targetX, float targetY) {
        // First placement snaps both springs, so the slot appears in place instead of sliding in
        // from 0.
        if (!placed) {
            placed = true;
            x.jumpTo(targetX);
            y.jumpTo(targetY);
        }
        // Checked after the placement snap, so a new slot that is also entering still starts
        // offset on y and eases back.
        if (entering) {
            entering = false;
            x.jumpTo(targetX);
            y.jumpTo(targetY + enterOffset);
        }
        currentX = x.update(targetX);
        currentY = y.update(targetY);
    }

    /** Ease the card's hover toward 1 when hovered, 0 otherwise. */
    public float hover(boolean hovered) {
        return hover.update(hovered ? 1f : 0f);
    }

    /** The card's current hover value. */
    public float hoverValue() {
        return hover.value();
    }

    public float x() {
        return currentX;
    }

    public float y() {
        return currentY;
    }
}
