/*
 * Demonstrates the theme's motion timings. There is one row per motion role, with a label, a thin
 * track whose fill and dot follow a spring of that role, and the role's duration in milliseconds.
 * All springs are pushed to the same target together. When every one has settled and stayed
 * settled for 700 ms, the panel flips the target and replays, so the dots sweep back and forth
 * without input. A Replay button flips it at once. Its bounds are stored during render so that
 * mouseClicked can test them later.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.BoundsCache;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;

import java.util.Locale;

/**
 * Shows each motion role's duration next to a track whose dot is driven by a
 * spring of that role, plus a button that replays the cycle on demand.
 */
public final class MotionTimingsPanel {

    private static final MotionRole[] ROLES = MotionRole.values();
    /**
     * Built once from the enum names, index-aligned with ROLES and springs.
     */
    private static final String[] ROLE_LABELS = roleLabels();

    private static final float TITLE_HEIGHT = 14f;
    private static final float ROW_HEIGHT = 11f;
    private static final float TRACK_HEIGHT = 2f;
    private static final float DOT_SIZE = 5f;
    private static final float LABEL_WIDTH = 42f;
    private static final float LABEL_GAP = 5f;
    private static final float VALUE_WIDTH = 26f;
    private static final float BUTTON_HEIGHT = 16f;
    private static final float BUTTON_PAD = 7f;
    private static final float BUTTON_ICON_GAP = 4f;
    private static final float BUTTON_GAP = 6f;
    private static final float ICON_SIZE = 5.5f;
    private static final long REPLAY_DELAY_MILLIS = 700;
    private static final float TRACK_ALPHA = 0.2f;
    private static final float PLATE_IDLE_ALPHA = 0.08f;
    private static final float PLATE_HOVER_ALPHA = 0.22f;
    private static final float TITLE_RULE_GAP = 5f;
    private static final float TITLE_RULE_HEIGHT = 1f;
    private static final float HALF = 0.5f;

    private static final String TITLE = "Role timings";
    private static final String MILLIS_SUFFIX = " ms";
    private static final String PLAY_LABEL = "Replay";
    private static final String PLAY_TOOLTIP = "Replay every motion role with the current timings";

    /**
     * One spring per role, index-aligned with ROLES, all starting at 0.
     */
    private final Spring[] springs = new Spring[ROLES.length];
    private final BoundsCache playButton = new BoundsCache();
    /**
     * Wall-clock time at which every spring was first seen settled; 0 means no settled period is
     * being timed.
     */
    private long settledAt;
    /**
     * Direction of the last replay: true sends every spring toward 1, false toward 0.
     */
    private boolean forward;

    public MotionTimingsPanel() {
        for (int index = 0; index < ROLES.length; index++) {
            springs[index] = Spring.layout(ROLES[index], 0f);
        }
    }

    public float height() {
        // For example, with three roles: 14 + 3 * 11 + 6 + 16 = 69.
        return TITLE_HEIGHT + ROLES.length * ROW_HEIGHT + BUTTON_GAP + BUTTON_HEIGHT;
    }

    public void render(RenderContext ctx, float x, float y, float width, float a, Theme theme,
                float mouseX, float mouseY, HoverTracker hovers) {
        drawTitle(ctx, x, y, width, a, theme);
        final SizedFont micro = TextRenderer.font(TextRole.MICRO);
        final float rows_y = y + TITLE_HEIGHT;
        final float track_x = x + LABEL_WIDTH + LABEL_GAP;
        // The track takes what remains after the label column, the value column and two gaps,
        // never less than 1. A width of 120 leaves 120 - 42 - 5 - 26 - 5 = 42.
        final float track_width = Math.max(width - LABEL_WIDTH - LABEL_GAP - VALUE_WIDTH - LABEL_GAP, 1f);
        // Stays true only if every spring reports settled this frame. It feeds the auto-replay
        // timer.
        boolean rest = true;

        for (int index = 0; index < ROLES.length; index++) {
            final float row_y = rows_y + index * ROW_HEIGHT;
            final Spring spring = springs[index];
            // Each spring is advanced once per render here. The value is clamped so an overshoot
            // cannot draw the fill or dot outside the track.
            final float progress = clamp01(spring.update());
            if (!spring.isSettled()) rest = false;

            ctx.drawText(micro, ROLE_LABELS[index], x, row_y + (ROW_HEIGHT - micro.height()) * HALF,
                    theme.getGrayLight().mulAlpha(a));

            final float track_y = row_y + (ROW_HEIGHT - TRACK_HEIGHT) * HALF;
            ctx.drawRoundedRect(track_x, track_y, track_width, TRACK_HEIGHT,
                    RadiusFactory.pill(TRACK_HEIGHT), theme.getWhite().mulAlpha(a * TRACK_ALPHA));
            ctx.drawRoundedRect(track_x, track_y, track_width * progress, TRACK_HEIGHT,
                    RadiusFactory.pill(TRACK_HEIGHT), theme.getColor().mulAlpha(a));
            // Centres the dot on the end of the fill, so at progress 0 it straddles the track's
            // left edge.
            ctx.drawRoundedRect(track_x + track_width * progress - DOT_SIZE * HALF,
                    row_y + (ROW_HEIGHT - DOT_SIZE) * HALF, DOT_SIZE, DOT_SIZE,
                    RadiusFactory.pill(DOT_SIZE), theme.getWhite().mulAlpha(a));

            // Reads the duration from the theme currently being rendered, so the label follows
            // edits to the timings straight away.
            final String label = theme.getMotion().duration(ROLES[index]) + MILLIS_SUFFIX;
            // Right-aligned by subtracting the text width from the panel's right edge.
            ctx.drawText(micro, label, x + width - micro.width(label), row_y + (ROW_HEIGHT - micro.height()) * HALF,
                    theme.getGray().mulAlpha(a));
        }

        advance(rest);
        drawPlayButton(ctx, x, rows_y + ROLES.length * ROW_HEIGHT + BUTTON_GAP, a, theme, mouseX, mouseY, hovers);
    }

    private void drawTitle(RenderContext ctx, float x, float y, float width, float a, Theme theme) {
        final SizedFont micro = TextRenderer.font(TextRole.MICRO);
        ctx.drawText(micro, TITLE, x, y + (TITLE_HEIGHT - micro.height()) * HALF,
                theme.getGrayLight().mulAlpha(a));
        // The rule starts after the title text plus a gap and runs to the right edge. It is not
        // drawn when the title leaves no room.
        final float rule_x = x + micro.width(TITLE) + TITLE_RULE_GAP;
        final float rule_width = Math.max(x + width - rule_x, 0f);
        if (rule_width > 0f) {
            ctx.drawRect(rule_x, y + TITLE_HEIGHT * HALF - TITLE_RULE_HEIGHT * HALF, rule_width,
                    TITLE_RULE_HEIGHT, theme.getForegroundStroke().mulAlpha(a));
        }
    }

    /**
     * Replays the cycle once every spring has been settled for
     * {@link #REPLAY_DELAY_MILLIS}.
     */
    private void advance(boolean rest) {
        // Uses wall-clock milliseconds, so the 700 ms wait does not depend on frame rate.
        final long now = System.currentTimeMillis();
        if (!rest) {
            // Any motion restarts the wait, so the delay counts from the moment the last spring
            // settles.
            settledAt = 0L;
            return;
        }
        // The first settled frame only starts the timer; a later frame at least 700 ms on triggers
        // the replay.
        if (settledAt == 0L) {
            settledAt = now;
        } else if (now - settledAt >= REPLAY_DELAY_MILLIS) {
            play();
        }
    }

    private void drawPlayButton(RenderContext ctx, float x, float y, float a, Theme theme,
                                float mouseX, float mouseY, HoverTracker hovers) {
        final SizedFont micro = TextRenderer.font(TextRole.MICRO);
        final SizedFont icons = Fonts.ICONS.getFont(ICON_SIZE);
        // Width is the padding on both sides plus the icon glyph, the icon gap and the label.
        final float width = BUTTON_PAD * 2 + icons.width("A") + BUTTON_ICON_GAP + micro.width(PLAY_LABEL);
        // Stored every frame so mouseClicked tests against the position last drawn.
        playButton.set(x, y, width, BUTTON_HEIGHT);
        final boolean isHovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
        // The panel itself is the hover key, and it also keys the tooltip below.
        final float hover = hovers.hover(this, isHovered);
        ctx.drawRoundedRect(x, y, width, BUTTON_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                theme.getWhite().mulAlpha(a * PLATE_IDLE_ALPHA));
        // The accent plate is drawn over the faint idle plate with alpha scaled by hover, so it
        // fades in as the pointer arrives.
        ctx.drawRoundedRect(x, y, width, BUTTON_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                theme.getColor().mulAlpha(a * PLATE_HOVER_ALPHA * hover));
        final Color text = Color.lerp(theme.getGrayLight(), theme.getWhite(), hover).mulAlpha(a);
        ctx.drawText(icons, "A", x + BUTTON_PAD, y + (BUTTON_HEIGHT - icons.height()) * HALF,
                theme.getColor().mulAlpha(a));
        ctx.drawText(micro, PLAY_LABEL,
                x + BUTTON_PAD + icons.width("A") + BUTTON_ICON_GAP,
                y + (BUTTON_HEIGHT - micro.height()) * HALF, text);
        if (hover > HALF) {
            Tooltips.tooltip(this, PLAY_TOOLTIP, x, y, width, BUTTON_HEIGHT, Tooltips.Anchor.RIGHT);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY) {
        // Before any render has stored the bounds, a click is refused.
        if (!playButton.isValid() || !playButton.contains(mouseX, mouseY)) return false;
        play();
        return true;
    }

    public void play() {
        // Flipping the direction makes each replay, manual or automatic, send the dots the other
        // way.
        forward = !forward;
        // Clears the settled timer so the auto-replay waits for this new motion to settle.
        settledAt = 0L;
        for (Spring spring : springs) {
            spring.animateTo(forward ? 1f : 0f);
        }
    }

    private static String[] roleLabels() {
        final String[] labels = new String[ROLES.length];
        for (int index = 0; index < ROLES.length; index++) {
            final String name = ROLES[index].name().toLowerCase(Locale.ROOT);
            // Turns an enum name such as FAST into "Fast": lower-cased with the root locale, first
            // letter upper-cased.
            labels[index] = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return labels;
    }

    private static float clamp01(float value) {
        // NaN fails both comparisons and is returned unchanged.
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
