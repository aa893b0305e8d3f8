/*
 * Draws a fixed name with a value text at the right edge that fades out when the value changes and
 * fades back in once replaced. setValue only records the pending text. Each draw call advances the
 * fade spring, swaps the shown text once the fade is nearly invisible, and then fades in the new
 * text. The swap and fade therefore happen only as draw is called each frame.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.RenderContext;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.util.color.Color;

import java.util.Objects;

public final class FadingLabel {
    private static final float VISIBLE = 1.0f;
    private static final float HIDDEN = 0.0f;
    private static final float SWAP_THRESHOLD = 0.02f;

    private static final float VALUE_GAP = 6f;
    /**
     * The value text may take at most half of the width between x and limit.
     */
    private static final float MAX_VALUE_SHARE = 0.5f;

    private final String name;
    /**
     * The spring starts hidden, so the first value fades in rather than appearing at once.
     */
    private final Spring fade = Spring.layout(MotionRole.FAST, HIDDEN);
    private String shown;
    private String pending;

    public FadingLabel(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        pending = value;
    }

    public void draw(RenderContext context, SizedFont font, float x, float y, float limit,
                     int nameColor, int valueColor) {
        boolean changing = !Objects.equals(shown, pending);
        // The target is visible only when no change is pending and there is text to show. A
        // pending null therefore fades the old text out and leaves nothing shown.
        float amount = fade.update(!changing && shown != null ? VISIBLE : HIDDEN);
        if (changing && amount <= SWAP_THRESHOLD) shown = pending;

        // For example, with 100 units available and a 70-unit value, the value is capped at 50 and
        // the name gets 44 units after the 6-unit gap.
        float shownWidth = shown == null ? 0f
                : Math.min(font.width(shown), Math.max(0f, limit - x) * MAX_VALUE_SHARE);
        float nameLimit = Math.max(0f, limit - x - (shownWidth > 0f ? shownWidth + VALUE_GAP : 0f));
        context.drawScrollingText(font, name, x, y, nameLimit, nameColor, true);

        // The value is skipped entirely while nearly transparent, including the frames around a
        // swap.
        if (shown != null && amount > SWAP_THRESHOLD)
            context.drawScrollingText(font, shown, limit - shownWidth, y, shownWidth,
                    Color.getRGBWithAlpha(valueColor, amount), true);
    }
}
