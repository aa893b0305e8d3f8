/*
 * Maps animated interaction progress values, each clamped to 0..1, to overlay strengths and
 * foreground colors taken from the current resolved theme. The hover, press and selected alphas
 * add together. overlay() tints the theme accent by that sum. text() mixes toward ON_SURFACE and
 * fades when disabled, reading the theme at every call.
 */
package evo.render;

import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.util.color.Color;

import org.jspecify.annotations.Nullable;

/**
 * Canonical interaction-state visuals.
 * Components vary opacity and blend strength instead of replacing colors.
 */
public final class StateOverlay {

    private static final float HOVER_ALPHA = 0.06f;
    private static final float PRESS_ALPHA = 0.12f;
    private static final float SELECTED_ALPHA = 0.16f;
    private static final float DISABLED_FADE = 0.38f;
    private static final float ACCENT_TEXT_MIX = 0.40f;

    private StateOverlay() {
    }

    /**
     * Hover surface strength from an animated pointer progress value.
     */
    public static float hoverAlpha(float hover) {
        return HOVER_ALPHA * clamp(hover);
    }

    /**
     * Press surface strength from an animated press progress value.
     */
    public static float pressAlpha(float press) {
        return PRESS_ALPHA * clamp(press);
    }

    /**
     * Selected surface strength from an animated selected/active value.
     */
    public static float selectedAlpha(float selected) {
        return SELECTED_ALPHA * clamp(selected);
    }

    /**
     * Combined transient-state overlay alpha for stacked hover/press/selected effects.
     */
    public static float overlayAlpha(float hover, float press, float selected) {
        // Each term is clamped but the sum is not, so with all three at 1 it reaches
        // 0.06+0.12+0.16=0.34.
        return hoverAlpha(hover) + pressAlpha(press) + selectedAlpha(selected);
    }

    /**
     * Tinted overlay color derived from the resolved accent role.
     *
     * @return overlay color, or {@code null} when no transient state is active
     */
    public static @Nullable Color overlay(float hover, float press, float selected) {
        float alpha = overlayAlpha(hover, press, selected);
        // Null lets callers skip drawing entirely when every input is zero or negative.
        if (alpha <= 0f) return null;
        return ResolvedTheme.current().color(ColorRole.ACCENT).mulAlpha(alpha);
    }

    /**
     * Foreground shift for text/icons.
     * Active/selected text mixes toward {@link ColorRole#ON_SURFACE}; disabled fades alpha.
     */
    public static Color text(Color base, float active, boolean enabled) {
        Color result = base;
        float strength = clamp(active);
        if (strength > 0f) {
            // Takes base's alpha so the mix shifts only color, not opacity; e.g. active 0.5 mixes
            // 0.40*0.5=20% toward ON_SURFACE.
            Color shifted = ResolvedTheme.current()
                    .color(ColorRole.ON_SURFACE)
                    .withAlpha(base.getAlpha());
            result = base.mix(shifted, ACCENT_TEXT_MIX * strength);
        }
        // The fade is applied after the mix, so disabled active text is both shifted and
        // multiplied by 0.38.
        if (!enabled) {
            result = result.mulAlpha(DISABLED_FADE);
        }
        return result;
    }

    /**
     * Alpha multiplier for disabled widget foregrounds and outlines.
     *
     * @return {@code 1f} when enabled, otherwise {@link #DISABLED_FADE}
     */
    public static float disabledFade(boolean enabled) {
        return enabled ? 1f : DISABLED_FADE;
    }

    private static float clamp(float value) {
        // Negative input yields 0 and anything above 1 yields 1.
        if (value <= 0f) return 0f;
        return Math.min(value, 1f);
    }
}
