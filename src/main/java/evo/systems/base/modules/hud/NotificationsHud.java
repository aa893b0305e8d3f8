/*
 * Keeps a deque of toasts for module toggles, titled custom messages and component text, each
 * animated by springs for row height (slot), fade (presence), content morph, bump and width. The
 * add methods go through accepting(), then either refresh a live toast with the same identity or
 * push a new one, and pushing can mark the oldest excess live toasts as leaving. Each frame,
 * render steps every toast once and drops finished ones. It then sizes the shell to the widest
 * target, picks alignment and stacking direction from the element's screen position, and draws the
 * example placeholder followed by the toasts from newest to oldest along a shared cursor.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

/**
 * Stack of module and text toasts anchored at the element position.
 */
public class NotificationsHud extends HudElement {

    // elements and UI

    private static final String ELEMENT_NAME = "Notifications";
    private static final String STATUS_OPENED = "opened";
    private static final String STATUS_CLOSED = "closed";
    private static final String STATUS_ENABLED = "enabled";
    private static final String STATUS_DISABLED = "disabled";

    /**
     * statusText compares these case-insensitively, and matching modules report opened/closed
     * instead of enabled/disabled.
     */
    private static final String[] UI_MODULE_NAMES = {"Menu", "Interface", "ClickGUI", "Panels", "Hud Editor"};
    private static final String EXAMPLE_ICON = "n";
    private static final String EXAMPLE_TITLE = "Notification";
    private static final String EXAMPLE_STATUS = "example";

    // layout and motion

    /** Newest first. Older toasts beyond this point are asked to leave. */
    private static final int MAX_VISIBLE = 5;
    /** Time before a shown toast starts leaving. */
    private static final long LIFETIME_MS = 2800L;

    private static final int FONT_SIZE = 6;
    /**
     * Height of one row; it is also the shell height, and textY centers glyphs inside it.
     */
    private static final float TOAST_HEIGHT = 18f;
    private static final float STACK_GAP = 4f;
    private static final float EDGE_PAD = 6f;
    private static final float ICON_GAP = 6f;
    private static final float TITLE_GAP = 4f;
    private static final float TRAILING_PAD = 8f;
    private static final float MIN_WIDTH = 90f;
    private static final float SURFACE_ALPHA = 0.95f;

    /* keeps the life bar off the bottom edge */
    private static final float LIFE_BAR_INSET = 1.5f;
    private static final float LIFE_BAR_ALPHA = 0.7f;

    /**
     * An entering toast starts ENTER_SLIDE units against the stack direction at 0.9 scale and
     * settles to 1; a leaving toast shrinks only to 0.94 and does not slide.
     */
    private static final float ENTER_SLIDE = 10f;
    private static final float ENTER_MIN_SCALE = 0.9f;
    private static final float EXIT_MIN_SCALE = 0.94f;
    /**
     * An entering toast fades in only after its slot reaches 0.35, so the row opens first; a
     * leaving toast keeps its row until presence falls below 0.35.
     */
    private static final float REVEAL_AFTER_SLOT = 0.35f;
    private static final float COLLAPSE_BELOW_PRESENCE = 0.35f;
    /**
     * bumpScale peaks at 1 + 4 * 0.05 * 0.25 = 1.05 when the bump spring is at 0.5.
     */
    private static final float BUMP_AMOUNT = 0.05f;
    private static final float BUMP_CURVE = 4f;
    /* status/text change morph: old value fades out, new value fades in with a vertical drift */
    private static final float MORPH_OUT_SHARE = 0.45f;
    /**
     * The morph ranges overlap between 0.35 and 0.45, where the old and new values are both partly
     * visible.
     */
    private static final float MORPH_IN_START = 0.35f;
    private static final float MORPH_DRIFT = 3f;
    /* smoothstep coefficients */
    private static final float SMOOTH_RISE = 3f;
    private static final float SMOOTH_BEND = 2f;
    /**
     * The centerline counts as centered within guiWidth / 6 of the screen middle, which is the
     * middle third of the screen.
     */
    private static final float CENTER_BAND = 1f / 3f;
    private static final float VISIBLE_EPSILON = 0.001f;
    private static final float HALF = 0.5f;
    private static final float SHOWN = 1f;
    private static final float HIDDEN = 0f;

    private enum Alignment {LEFT, CENTER, RIGHT}

    /**
     * Limits a value to the range 0..1.
     */
    private static float clamp(float value) {
        return Math.max(HIDDEN, Math.min(SHOWN, value));
    }

    /**
     * Computes 3t² − 2t³ on the clamped input, e.g. t = 0.5 gives 0.25 * (3 − 1) = 0.5.
     */
    private static float smoothstep(float progress) {
        float eased = clamp(progress);
        return eased * eased * (SMOOTH_RISE - SMOOTH_BEND * eased);
    }

    /**
     * Centers a font vertically in the row, e.g. a font height of 6 gives y + 6.
     */
    private static float textY(float y, SizedFont font) {
        return y + (TOAST_HEIGHT - font.height()) * HALF;
    }

    /** Shared presence/morph/bump core. */
    private static abstract class Toast {
        /**
         * Milliseconds timestamp that drives both the lifetime check in step and the life-bar
         * fraction in drawToast.
         */
        long shownAt = System.currentTimeMillis();
        boolean leaving;

        /**
         * slot is the share of a row this toast takes in the stack and presence is its fade and
         * scale; both start hidden so a new toast grows in.
         */
        final Spring slot = Spring.layout(MotionRole.SETTLED, HIDDEN);
        final Spring presence = Spring.transform(MotionRole.SETTLED, HIDDEN);
        /**
         * morph and bump start settled at 1, so a new toast shows no text morph and bumpScale is
         * 1.
         */
        final Spring morph = Spring.layout(MotionRole.SLOW, SHOWN);
        private final Spring bump = Spring.layout(MotionRole.SLOW, SHOWN);
        /* Animated per-toast width */
        private final Spring widthSpring = Spring.layout(MotionRole.MEDIUM, HIDDEN);
        private boolean widthPrimed;

        /**
         * Must run once per frame before finished() and drawing. Entering toasts open the slot and
         * then reveal presence, while leaving toasts fade presence and then collapse the slot.
         */
        void step(long now) {
            if (!leaving && now - shownAt > LIFETIME_MS) leaving = true;

            if (leaving) {
                presence.update(HIDDEN);
                slot.update(presence.value() < COLLAPSE_BELOW_PRESENCE ? HIDDEN : SHOWN);
            } else {
                slot.update(SHOWN);
                presence.update(slot.value() >= REVEAL_AFTER_SLOT ? SHOWN : HIDDEN);
            }
            morph.update(SHOWN);
            bump.update(SHOWN);
        }

        /**
         * A toast is removed only after both its fade and its collapse have reached near zero.
         */
        boolean finished() {
            return leaving && slot.value() <= VISIBLE_EPSILON
                    && presence.value() <= VISIBLE_EPSILON;
        }

        boolean showsLife() {
            return !leaving;
        }

        /** Rewinds the life bar and restarts the bump; the morph restarts only when the content changed. */
        void refresh(boolean changed) {
            // Restarts the 2800 ms lifetime and the life bar, and cancels leaving.
            shownAt = System.currentTimeMillis();
            leaving = false;
            if (changed) {
                // Snapping to 0 and animating back to 1 replays the outgoing/incoming alpha
                // curves.
                morph.jumpTo(HIDDEN);
                morph.animateTo(SHOWN);
            }
            bump.jumpTo(HIDDEN);
            bump.animateTo(SHOWN);
        }

        /** Peak occurs at 0.5 progress. */
        float bumpScale() {
            float progress = clamp(bump.value());
            // Progress 0 or 1 gives 1, and 0.5 gives 1.05, so the toast swells and returns.
            return SHOWN + BUMP_CURVE * BUMP_AMOUNT * progress * (SHOWN - progress);
        }

        /** Animated width, jumping straight to the first target. */
        float width(SizedFont icons, SizedFont font) {
            float target = targetWidth(icons, font);
            // The first call snaps to the target so a new toast does not grow from zero width;
            // later target changes animate.
            if (!widthPrimed) {
                widthSpring.jumpTo(target);
                widthPrimed = true;
            }
            return widthSpring.update(target);
        }

        /** First 45% removes the old value; last 65% reveals the new value. */
        float outgoingAlpha() {
            // The old value's alpha goes from 1 at morph 0 to 0.5 at morph 0.225 and to 0 from
            // morph 0.45.
            return SHOWN - smoothstep(morph.value() / MORPH_OUT_SHARE);
        }

        float incomingAlpha() {
            // The new value's alpha is 0 until morph 0.35, 0.5 at morph 0.675 and 1 at morph 1.
            return smoothstep((morph.value() - MORPH_IN_START) / (SHOWN - MORPH_IN_START));
        }

        boolean morphing() {
            return morph.value() < SHOWN;
        }

        abstract float targetWidth(SizedFont icons, SizedFont font);

        abstract void drawContent(EvoGraphics graphics, float x, float y,
                                  SizedFont icons, SizedFont font, Theme theme, float presence);
    }

    private static class TitledToast extends Toast {
        final String icon;
        final String title;
        /**
         * status can change in place; previousStatus keeps the outgoing word for the morph and
         * starts equal, so only one word is drawn.
         */
        String status;
        String previousStatus;
        private boolean persistent;

        TitledToast(String icon, String title, String status) {
            this.icon = icon;
            this.title = title;
            this.status = status;
            this.previousStatus = status;
        }

        static TitledToast example() {
            // persistent keeps the example from ever finishing or showing a life bar; it starts
            // leaving, so it stays hidden until render says otherwise.
            TitledToast toast = new TitledToast(EXAMPLE_ICON, EXAMPLE_TITLE, EXAMPLE_STATUS);
            toast.persistent = true;
            toast.leaving = true;
            return toast;
        }

        void update(String newStatus) {
            // A status that differs only in letter case counts as unchanged and is not stored, but
            // the lifetime and bump still restart.
            boolean changed = !status.equalsIgnoreCase(newStatus);
            if (changed) {
                previousStatus = status;
                status = newStatus;
            }
            refresh(changed);
        }

        @Override
        boolean finished() {
            return !persistent && super.finished();
        }

        @Override
        boolean showsLife() {
            return !persistent && super.showsLife();
        }

        /** Subclasses choose palette and glyph only; timing and morphing stay inherited. */
        String iconGlyph() {
            return icon;
        }

        Color titleColor(Theme theme) {
            return theme.getColor();
        }

        Color statusColor(Theme theme) {
            return theme.getWhite();
        }

        @Override
        float targetWidth(SizedFont icons, SizedFont font) {
            // Sums pads, gaps and text widths, e.g. icon 6, title 40 and status 30 give 6 + 6 + 6
            // + 40 + 4 + 30 + 8 = 100.
            return EDGE_PAD + icons.width(iconGlyph()) + ICON_GAP
                    + font.width(title) + TITLE_GAP + font.width(status) + TRAILING_PAD;
        }

        @Override
        void drawContent(EvoGraphics graphics, float x, float y,
                         SizedFont icons, SizedFont font, Theme theme, float presence) {
            String glyph = iconGlyph();
            float iconX = x + EDGE_PAD;
            graphics.drawText(icons, glyph, iconX, textY(y, icons),
                    theme.getWhite().mulAlpha(presence));

            float titleX = iconX + icons.width(glyph) + ICON_GAP;
            float baseline = textY(y, font);
            graphics.drawText(font, title, titleX, baseline, titleColor(theme).mulAlpha(presence));

            float statusX = titleX + font.width(title) + TITLE_GAP;
            Color statusText = statusColor(theme);
            // While morphing, the old word rises by up to MORPH_DRIFT as it fades and the new word
            // rises from MORPH_DRIFT below into the baseline; the clip in drawToast hides the
            // drift past the row edges.
            if (morphing() && !previousStatus.equalsIgnoreCase(status)) {
                float outgoing = outgoingAlpha();
                float incoming = incomingAlpha();
                graphics.drawText(font, previousStatus, statusX,
                        baseline - MORPH_DRIFT * (SHOWN - outgoing),
                        statusText.mulAlpha(presence * outgoing));
                graphics.drawText(font, status, statusX,
                        baseline + MORPH_DRIFT * (SHOWN - incoming),
                        statusText.mulAlpha(presence * incoming));
            } else {
                graphics.drawText(font, status, statusX, baseline, statusText.mulAlpha(presence));
            }
        }
    }

    /** Module toast: state glides the palette, while text morphs spatially. */
    private static final class ModuleToast extends TitledToast {
        final Module module;
        boolean enabled;
        private final Spring state;

        ModuleToast(Module module, boolean enabled) {
            // The category icon and name are fixed for the toast's life; only the status word
            // changes.
            super(module.getCategory().getIcon(), module.getName(), statusText(module, enabled));
            this.module = module;
            this.enabled = enabled;
            // Starts at the current state so the colors do not glide when the toast is created.
            this.state = Spring.layout(MotionRole.SETTLED, enabled ? SHOWN : HIDDEN);
        }

        void update(boolean newEnabled) {
            // enabled is set before the status update so the next step aims the state spring at
            // the new state.
            enabled = newEnabled;
            update(statusText(module, newEnabled));
        }

        @Override
        void step(long now) {
            super.step(now);
            // Title and status colors interpolate with this spring's value, so a toggle glides
            // from the gray to the theme palette.
            state.update(enabled ? SHOWN : HIDDEN);
        }

        @Override
        Color titleColor(Theme theme) {
            return Color.lerp(theme.getGrayLight(), theme.getColor(), state.value());
        }

        @Override
        Color statusColor(Theme theme) {
            return Color.lerp(theme.getGray(), theme.getWhite(), state.value());
        }
    }

    /** Arbitrary programmatic toast. Width and text both morph from the old target. */
    private static final class TextToast extends Toast {
        final String icon;
        Component text;
        Component previousText;

        TextToast(String icon, Component text) {
            this.icon = icon;
            this.text = text;
            this.previousText = text;
        }

        void update(Component newText) {
            // Compared with Component.equals; an unchanged text still refreshes the lifetime and
            // bump.
            boolean changed = !text.equals(newText);
            if (changed) {
                previousText = text;
                text = newText;
            }
            refresh(changed);
        }

        @Override
        float targetWidth(SizedFont icons, SizedFont font) {
            return EDGE_PAD + icons.width(icon) + ICON_GAP + font.width(text) + TRAILING_PAD;
        }

        @Override
        void drawContent(EvoGraphics graphics, float x, float y,
                         SizedFont icons, SizedFont font, Theme theme, float presence) {
            float iconX = x + EDGE_PAD;
            graphics.drawText(icons, icon, iconX, textY(y, icons),
                    theme.getWhite().mulAlpha(presence));

            float textX = iconX + icons.width(icon) + ICON_GAP;
            float baseline = textY(y, font);
            Color textColor = theme.getWhite();
            if (morphing() && !previousText.equals(text)) {
                /* one morph state selects one exit and one entrance for the whole text */
                float outgoing = outgoingAlpha();
                float incoming = incomingAlpha();
                graphics.drawText(font, previousText, textX,
                        baseline - MORPH_DRIFT * (SHOWN - outgoing),
                        textColor.mulAlpha(presence * outgoing));
                graphics.drawText(font, text, textX,
                        baseline + MORPH_DRIFT * (SHOWN - incoming),
                        textColor.mulAlpha(presence * incoming));
            } else {
                graphics.drawText(font, text, textX, baseline, textColor.mulAlpha(presence));
            }
        }
    }

    /** Module status word. Menu-like modules report opened/closed instead of enabled/disabled. */
    public static String statusText(Module module, boolean enabled) {
        String name = module.getName();
        for (String uiName : UI_MODULE_NAMES) {
            if (name.equalsIgnoreCase(uiName)) return enabled ? STATUS_OPENED : STATUS_CLOSED;
        }
        return enabled ? STATUS_ENABLED : STATUS_DISABLED;
    }

    /**
     * Animated width of the shell that every toast aligns inside.
     */
    private final Spring widthAnimation = Spring.layout(MotionRole.SETTLED);
    /**
     * Oldest toast at the head, newest at the tail; push appends at the tail.
     */
    private final Deque<Toast> toasts = new ArrayDeque<>();
    /**
     * Placeholder drawn first at the anchor so the element has content while the chat screen is
     * open and no toasts exist.
     */
    private final TitledToast example = TitledToast.example();

    public NotificationsHud(String name, float x, float y, float width, float height,
                            float originalX, float originalY, Align align) {
        super(name, x, y, width, height, originalX, originalY, align);
    }

    public boolean isNotificationsEnabled() {
        // Both the interface module and this element's switch must be on.
        return InterfaceModule.INSTANCE.isEnabled()
                && InterfaceModule.INSTANCE.isElementEnabled(ELEMENT_NAME);
    }

    public void addNotification(Module module, boolean enabled) {
        if (!accepting()) return;

        /* Repeat toggles of the same module update one row and restart its bump. */
        for (Toast toast : toasts) {
            // Matching is by module identity and skips leaving toasts, so a toggle during a
            // toast's exit pushes a fresh row.
            if (toast instanceof ModuleToast existing
                    && existing.module == module && !toast.leaving) {
                existing.update(enabled);
                return;
            }
        }
        push(new ModuleToast(module, enabled));
    }

    public void addTextNotification(String icon, Component text) {
        if (!accepting()) return;

        /* A toast with the same icon is updated in place. */
        for (Toast toast : toasts) {
            // Only the icon identifies a text toast, so any new text with the same icon replaces
            // the shown text.
            if (toast instanceof TextToast existing
                    && existing.icon.equalsIgnoreCase(icon) && !toast.leaving) {
                existing.update(text);
                return;
            }
        }
        push(new TextToast(icon, text));
    }

    public void addCustomNotification(String icon, String title, String status) {
        if (!accepting()) return;

        /* A non-module toast with the same title is updated in place, even when the status changes. */
        for (Toast toast : toasts) {
            // ModuleToast is excluded so custom messages never overwrite module rows that share a
            // title.
            if (toast instanceof TitledToast existing && !(toast instanceof ModuleToast)
                    && existing.title.equalsIgnoreCase(title) && !toast.leaving) {
                existing.update(status);
                return;
            }
        }
        push(new TitledToast(icon, title, status));
    }

    /** Clears the stack and rejects new toasts while notifications are disabled. */
    private boolean accepting() {
        if (isNotificationsEnabled()) return true;
        // Toasts are dropped at once, without an exit animation.
        toasts.clear();
        return false;
    }

    /* Only toasts not already leaving count toward MAX_VISIBLE; the oldest excess ones start leaving. */
    private void push(Toast toast) {
        // Example: with 5 live toasts, adding a sixth makes the walk from the newest count 6 at
        // the oldest live one, which is marked leaving; toasts already leaving are not counted.
        toasts.addLast(toast);
        int liveCount = 0;
        var newestToOldest = toasts.descendingIterator();
        while (newestToOldest.hasNext()) {
            Toast candidate = newestToOldest.next();
            if (!candidate.leaving && ++liveCount > MAX_VISIBLE) {
                candidate.leaving = true;
            }
        }
    }

    @Override
    public void render(EvoGraphics graphics) {
        if (!isNotificationsEnabled()) {
            // Toasts are discarded while disabled, so none reappear when the element is turned
            // back on.
            toasts.clear();
            return;
        }
        long now = System.currentTimeMillis();

        // Removal goes through the iterator because the deque is being walked.
        Iterator<Toast> iterator = toasts.iterator();
        while (iterator.hasNext()) {
            Toast toast = iterator.next();
            toast.step(now);
            if (toast.finished()) iterator.remove();
        }

        // The example shows only while the chat screen is open and the stack is empty; resetting
        // shownAt each frame keeps its lifetime from forcing it to leave.
        example.leaving = !(mc.gui.screen() instanceof ChatScreen) || !toasts.isEmpty();
        example.shownAt = now;
        example.step(now);

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont font = Fonts.MEDIUM.getFont(FONT_SIZE);
        SizedFont iconFont = Fonts.ICONS.getFont(FONT_SIZE);

        // The example's width counts even while it is hidden, and MIN_WIDTH of 90 is the floor
        // below.
        float targetWidth = example.targetWidth(iconFont, font);
        for (Toast toast : toasts) {
            targetWidth = Math.max(targetWidth, toast.targetWidth(iconFont, font));
        }
        float shellWidth = Math.max(MIN_WIDTH, widthAnimation.update(targetWidth));
        // The shell size becomes the element's width and height, one row tall.
        width = shellWidth;
        height = TOAST_HEIGHT;

        float centerline = x + shellWidth * HALF;
        float screenMid = graphics.guiWidth() * HALF;
        // Example: with guiWidth 480 the center band half-width is 80, so a centerline at 200 is
        // CENTER and one at 400 is RIGHT.
        Alignment alignment = Math.abs(centerline - screenMid) <= graphics.guiWidth() * CENTER_BAND * HALF
                ? Alignment.CENTER
                : centerline > screenMid ? Alignment.RIGHT : Alignment.LEFT;

        // An element centered below the screen middle stacks upward (direction −1), otherwise
        // downward.
        boolean anchoredLow = y + TOAST_HEIGHT * HALF > graphics.guiHeight() * HALF;
        float direction = anchoredLow ? -SHOWN : SHOWN;

        float cursor = y;
        // Each drawToast call returns the cursor for the next row, so rows chain from the anchor.
        cursor = drawToast(graphics, example, cursor, direction, alignment,
                iconFont, font, theme, now);

        /* Newest toasts are stacked first, after the example. */
        var newestToOldest = toasts.descendingIterator();
        while (newestToOldest.hasNext()) {
            cursor = drawToast(graphics, newestToOldest.next(), cursor, direction,
                    alignment, iconFont, font, theme, now);
        }
    }

    private float drawToast(EvoGraphics graphics, Toast toast, float cursor, float direction,
                            Alignment alignment, SizedFont iconFont, SizedFont font,
                            Theme theme, long now) {
        // The row advance is computed before the visibility check, so a faded but not yet
        // collapsed row still pushes the ones after it; e.g. slot 0.5 moves the cursor 11 units.
        float slot = clamp(toast.slot.value());
        float presence = toast.presence.value();
        float visible = clamp(presence);
        float nextCursor = cursor + direction * (TOAST_HEIGHT + STACK_GAP) * slot;
        if (visible <= VISIBLE_EPSILON) return nextCursor;

        // Width is asked for only on drawn frames, so the width spring snaps on a toast's first
        // visible frame.
        float toastWidth = toast.width(iconFont, font);
        /* Each toast is aligned inside the shell according to the screen side it sits on. */
        float left = switch (alignment) {
            case LEFT -> x;
            // Centering uses the shell width set in render.
            case CENTER -> x + (width - toastWidth) * HALF;
            case RIGHT -> x + width - toastWidth;
        };
        float wave;
        float offset;
        if (toast.leaving) {
            // Scale uses the unclamped presence for entering toasts, so spring overshoot can push
            // it past 1. Presence 0.5 gives scale 0.95 and an offset of 5 against the stack
            // direction.
            wave = EXIT_MIN_SCALE + (SHOWN - EXIT_MIN_SCALE) * visible;
            offset = HIDDEN;
        } else {
            wave = ENTER_MIN_SCALE + (SHOWN - ENTER_MIN_SCALE) * presence;
            offset = -direction * ENTER_SLIDE * (SHOWN - visible);
        }
        wave *= toast.bumpScale();
        float top = cursor + offset;
        float centerX = left + toastWidth * HALF;
        float centerY = top + TOAST_HEIGHT * HALF;
        // Translating to the center, scaling and translating back scales the toast about its own
        // center; popMatrix at the end undoes it.
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);
        graphics.pose().scale(wave, wave);
        graphics.pose().translate(-centerX, -centerY);

        HudStyle.surface(graphics, left, top, toastWidth, TOAST_HEIGHT,
                RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE.mulAlpha(visible * SURFACE_ALPHA));

        if (toast.showsLife()) {
            // Fraction of the lifetime left, e.g. 1400 ms elapsed gives 0.5; after the lifetime it
            // is not positive and the bar is skipped.
            float remaining = 1f - (float) (now - toast.shownAt) / LIFETIME_MS;
            if (remaining > HIDDEN) {
                float inset = HudStyle.pad();
                float barY = top + TOAST_HEIGHT - HudStyle.progressHeight() - LIFE_BAR_INSET;
                HudStyle.progress(graphics, left + inset, barY, toastWidth - inset * 2f, remaining,
                        theme.getColor().mulAlpha(visible * LIFE_BAR_ALPHA));
            }
        }

        // The clip keeps drifting morph text inside the toast rectangle and is popped before the
        // matrix.
        graphics.pushClipBounds(left, top, left + toastWidth, top + TOAST_HEIGHT);
        toast.drawContent(graphics, left, top, iconFont, font, theme, visible);
        graphics.popClip();

        graphics.pose().popMatrix();

        return nextCursor;
    }
}
