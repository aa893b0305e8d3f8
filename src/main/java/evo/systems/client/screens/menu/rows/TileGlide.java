/*
 * Keeps one plate's position and opacity as three springs: x and y share a movement role, while
 * presence uses a fade role. Callers step update once per frame and then read x, y and presence
 * for drawing.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;

/**
 * The one spring pair that owns a grid's hover or selection frame.
 *
 * <p>A single plate fades in over its cell, then glides from cell to cell.
 *
 * <p>The plate <b>persists after the cursor leaves</b> — only its opacity
 * falls — so a glance away and back glides rather than re-materialising.
 * Opacity and position are separate springs: re-appearing after a
 * fade-out jumps instead of travelling.
 */
public final class TileGlide {

    private static final float HIDDEN = 0f;
    private static final float SHOWN = 1f;

    private final Spring x;
    private final Spring y;
    private final Spring presence;

    /**
     * False until the first present frame, and never reset after that. Later re-jumps rely on
     * presence having faded out.
     */
    private boolean placed;

    public TileGlide(MotionRole move, MotionRole fade) {
        this.x = Spring.layout(move, HIDDEN);
        this.y = Spring.layout(move, HIDDEN);
        this.presence = Spring.layout(fade, HIDDEN);
    }

    /** Fast movement and fade for the hover plate. */
    public static TileGlide hover() {
        return new TileGlide(MotionRole.FAST, MotionRole.FAST);
    }

    /** The gentler pair for the persistent selection. */
    public static TileGlide selection() {
        return new TileGlide(MotionRole.SETTLED, MotionRole.MEDIUM);
    }

    /**
     * One frame: aim the plate at {@code (targetX, targetY)} when one exists,
     * and fade the opacity toward presence either way.
     *
     * <p>The first placement after the plate has been absent JUMPS instead of
     * gliding: otherwise every grid entry would visibly slide in from
     * wherever the plate last rested.
     */
    public void update(boolean present, float targetX, float targetY) {
        if (present) {
            // Jumps either on the very first placement or when the plate has faded to MIN_PRESENT
            // or below.
            if (!placed || presence.value() <= MIN_PRESENT) {
                x.jumpTo(targetX);
                y.jumpTo(targetY);
                placed = true;
            } else {
                x.animateTo(targetX);
                y.animateTo(targetY);
            }
        }
        // Both springs are stepped even while absent, so a glide already in progress still
        // settles.
        x.update();
        y.update();
        presence.update(present ? SHOWN : HIDDEN);
    }

    public float x() {
        return x.value();
    }

    public float y() {
        return y.value();
    }

    public float presence() {
        // Clamped because the spring can overshoot past 0 or 1.
        return Math.max(HIDDEN, Math.min(SHOWN, presence.value()));
    }

    /** True while there is anything worth painting. */
    public boolean visible() {
        return presence() > MIN_PRESENT;
    }

    /** Presence at or below this counts as absent. */
    private static final float MIN_PRESENT = 0.001f;
}
