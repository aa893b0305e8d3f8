/*
 * Builds one settings-panel row for a theme token and keeps that row and the theme's value for the
 * token in step. The factory picks a widget by token kind, wraps it in the matching row type, and
 * pairs it with a Sync whose pushed cell holds the last value both sides agreed on. Calling sync
 * compares each side against that cell: a widget that moved is written into the theme, and a theme
 * that moved is copied into the widget. Pull forces the theme's value into the widget. Every read
 * and write goes through the target supplier, so the row follows whichever theme the supplier
 * returns.
 */
package evo.systems.client.screens.menu.appearance;

import evo.Evolution;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.token.ThemeToken;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.ColorRow;
import evo.systems.client.screens.menu.rows.DropdownRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
import evo.util.color.Color;

import java.util.function.Supplier;

/**
 * A {@link SettingRow} bound to one {@link ThemeToken}, reading and writing its value on the theme
 * a supplier provides.
 *
 * <p>Every widget is the same one a module settings panel draws, backed by the existing
 * {@link NumberSetting} and its siblings. This class only translates: a token kind maps onto the
 * slider, colour, flag, dropdown, or button that owns that value, and {@link #sync} keeps that
 * widget and the theme in agreement.
 */
public final class ThemeSettingRow {

    /** Defaults to the engine's selected theme. */
    private static final Supplier<Theme> SELECTED =
            () -> Evolution.getInstance().getThemeManager().getSelectedTheme();

    private final ThemeToken token;
    private final SettingRow setting;
    /**
     * Holds the agreement logic for this token's kind, built beside the widget; its state lives in
     * arrays captured by the anonymous class.
     */
    private final Sync sync;
    /** Resolved on every access rather than captured at build time. */
    private final Supplier<Theme> target;

    /**
     * Private, so rows come only from the of factories, which always build setting and sync
     * together.
     */
    private ThemeSettingRow(ThemeToken token, SettingRow setting, Sync sync, Supplier<Theme> target) {
        this.token = token;
        this.setting = setting;
        this.sync = sync;
        this.target = target;
    }

    /** Builds the widget for {@code token}, editing the selected theme. */
    public static ThemeSettingRow of(ThemeToken token) {
        return of(token, SELECTED);
    }

    /** Builds the widget for {@code token} against the theme {@code target} supplies at edit time. */
    public static ThemeSettingRow of(ThemeToken token, Supplier<Theme> target) {
        // A kind added to the enum also needs a case here, since this switch expression must be
        // exhaustive.
        return switch (token.kind()) {
            case SLIDER -> slider(token, target);
            case COLOR -> color(token, target);
            case FLAG -> flag(token, target);
            case CHOICE -> choice(token, target);
            case ACTION -> action(token, target);
        };
    }

    public ThemeToken token() {
        return token;
    }

    public SettingRow setting() {
        return setting;
    }

    /** The height of the wrapped row. */
    public float height() {
        return setting.getHeight();
    }

    /** Brings the widget and the theme into agreement, whichever side changed. */
    public void sync() {
        // Each call copies in at most one direction, chosen by which side differs from the last
        // agreed value.
        sync.run();
    }

    /** Whether this token is off its default, for the reset affordance. */
    public boolean isModified() {
        // The theme is fetched at call time, so once the supplier returns another theme this
        // reports on that one.
        return token.isModified(target.get());
    }

    /** Snaps this one token to its default and repaints the widget to display it. */
    public void revert() {
        // Pulling at once repaints the widget without waiting for the next sync and resets the
        // agreed value to the default.
        token.revert(target.get());
        sync.pull();
    }

    /** Repaints the widget from the theme after a whole-theme revert. */
    public void pull() {
        sync.pull();
    }

    private static ThemeSettingRow slider(ThemeToken token, Supplier<Theme> target) {
        // Single-element arrays give the callback and the Sync shared mutable cells, since
        // captured locals must be effectively final.
        final float[] pushed = {token.readFloat(target.get())};
        // Set while pull() updates the slider, so the callback does not write the value back.
        final boolean[] syncing = {false};
        NumberSetting slider = new NumberSetting(token.label(), pushed[0], token.min(), token.max(), token.step(),
                (b, v) -> {
                    if (syncing[0]) return;
                    pushed[0] = v;
                    token.writeFloat(target.get(), v);
                });
        slider.description(token.description());
        Sync sync = new Sync() {
            @Override
            public void run() {
                // Only the theme side is checked, by exact float equality, so any change to the
                // theme value repaints the slider.
                if (token.readFloat(target.get()) == pushed[0]) return;
                pull();
            }

            @Override
            public void pull() {
                pushed[0] = token.readFloat(target.get());
                syncing[0] = true;
                slider.setCurrent(pushed[0]);
                syncing[0] = false;
            }
        };
        return new ThemeSettingRow(token, new SliderRow(slider), sync, target);
    }

    private static ThemeSettingRow color(ThemeToken token, Supplier<Theme> target) {
        // Colours are compared as packed RGB integers, so two Color objects with the same
        // components count as equal.
        final int[] pushed = {token.readColor(target.get()).getRGB()};
        ColorSetting color = new ColorSetting(token.label(), token.readColor(target.get()));
        color.description(token.description());
        Sync sync = new Sync() {
            @Override
            public void run() {
                Color current = color.getColor();
                // The widget is checked first, so if both sides changed since the last call, the
                // widget's colour wins and is written to the theme.
                if (current.getRGB() != pushed[0]) {
                    pushed[0] = current.getRGB();
                    token.writeColor(target.get(), current);
                    return;
                }
                // The theme moved out from under the widget, so it follows the theme and never
                // writes the other way, which is what stops a feedback loop.
                Color theme = token.readColor(target.get());
                if (theme.getRGB() != pushed[0]) {
                    pushed[0] = theme.getRGB();
                    color.setColor(theme);
                }
            }

            @Override
            public void pull() {
                Color theme = token.readColor(target.get());
                pushed[0] = theme.getRGB();
                color.setColor(theme);
            }
        };
        return new ThemeSettingRow(token, new ColorRow(color), sync, target);
    }

    private static ThemeSettingRow flag(ThemeToken token, Supplier<Theme> target) {
        // Same two-sided pattern as the colour row, with the toggle state as the agreed value.
        final boolean[] pushed = {token.readFlag(target.get())};
        BooleanSetting toggle = new BooleanSetting(token.label(), token.description(), pushed[0]);
        Sync sync = new Sync() {
            @Override
            public void run() {
                boolean current = toggle.isEnabled();
                if (current != pushed[0]) {
                    pushed[0] = current;
                    token.writeFlag(target.get(), current);
                    return;
                }
                // Reached only when the toggle has not moved; a theme flag changed elsewhere is
                // copied into the toggle.
                boolean theme = token.readFlag(target.get());
                if (theme != pushed[0]) {
                    pushed[0] = theme;
                    toggle.setEnabled(theme);
                }
            }

            @Override
            public void pull() {
                pushed[0] = token.readFlag(target.get());
                toggle.setEnabled(pushed[0]);
            }
        };
        return new ThemeSettingRow(token, new ToggleRow(toggle), sync, target);
    }

    private static ThemeSettingRow choice(ThemeToken token, Supplier<Theme> target) {
        // The dropdown is built from the token's options and then set explicitly to the theme's
        // current text.
        ModeSetting mode = new ModeSetting(token.label(), token.options());
        mode.description(token.description());
        final String[] pushed = {token.readText(target.get())};
        mode.set(pushed[0]);
        Sync sync = new Sync() {
            @Override
            public void run() {
                String current = mode.get();
                // Picking another option makes mode.get() differ from pushed, so that text is
                // written and the theme is not read on this call.
                if (!current.equals(pushed[0])) {
                    pushed[0] = current;
                    token.writeText(target.get(), current);
                    return;
                }
                String theme = token.readText(target.get());
                if (!theme.equals(pushed[0])) {
                    pushed[0] = theme;
                    mode.set(theme);
                }
            }

            @Override
            public void pull() {
                pushed[0] = token.readText(target.get());
                mode.set(pushed[0]);
            }
        };
        return new ThemeSettingRow(token, new DropdownRow(mode), sync, target);
    }

    /**
     * An ACTION token stores no value, so there is nothing to keep in agreement; the button just
     * runs the token.
     */
    private static ThemeSettingRow action(ThemeToken token, Supplier<Theme> target) {
        // The button calls token.run directly on press, with no theme passed.
        ButtonSetting button = new ButtonSetting(token.label(), token::run);
        button.description(token.description());
        // Both methods are empty because there is no stored value to copy in either direction.
        Sync sync = new Sync() {
            @Override
            public void run() {
            }

            @Override
            public void pull() {
            }
        };
        // The target is still stored, so isModified and revert consult the same supplier as the
        // other rows.
        return new ThemeSettingRow(token, new ActionButtonRow(button), sync, target);
    }

    /**
     * Keeps one widget in agreement with its theme value, whichever side moved last.
     * {@link #pull()} repaints the widget from the theme even when nothing else changed.
     */
    private interface Sync {
        /**
         * Copies whichever side differs from the last agreed value and does nothing when both
         * match it.
         */
        void run();

        /**
         * Overwrites the widget and the agreed value from the theme unconditionally.
         */
        void pull();
    }
}
