/*
 * Hover scaling helpers: settle eases a 0..1 hover progress, of turns it into a scale factor, and
 * contains tests the mouse against the rect grown by that factor about its centre.
 */
package evo.systems.client.screens.menu;

import evo.util.math.MathUtil;

/**
 * The soft hover scale the ClickGUI applies to controls, and the hover test
 * that goes with it: the scaled rect is what the hit test uses, so paint and
 * hit never disagree.
 */
public final class HoverBounds {

    private HoverBounds() {

    }

    private static final float ONE = 1F, HALF = 2F;

    /** Ease-out of the hover {@code progress} (0 at rest, 1 hovered): fast start, gentle settle. */
    public static float settle(final float progress) {
        // For example, progress 0.5 leaves 0.5 remaining and settles to 1 − 0.25 = 0.75.
        final float remaining = 1F - progress;
        return 1F - remaining * remaining;
    }

    public static float of(final float progress, final float amount) {
        return 1F + amount * settle(progress);
    }

    /** Whether the mouse is over the rect after scaling it about its center. */
    public static boolean contains(final double mouseX, final double mouseY,
                                    final float x, final float y, final float width, final float height,
                                    final float scale) {
        // Width 100 at scale 1.05 becomes 105, and the left edge moves 2.5 left, keeping the
        // centre fixed.
        final float widthScaled = width * scale, heightScaled = height * scale;
        return MathUtil.isHovered(mouseX, mouseY,
                x - (widthScaled - width) / HALF, y - (heightScaled - height) / HALF,
                widthScaled, heightScaled);
    }
}
