/*
 * Draws a keybind settings row: an icon, the setting name and a chip that shows the bound key or a
 * placeholder. Clicking the chip toggles a binding mode in which the chip pulses and shows a
 * tooltip. The next key press or extra mouse button is then stored through setting.setKeyCode, and
 * binding mode ends. The binding flag is the only state shared between render, click and key
 * handling.
 */
package evo.systems.client.screens.menu.rows;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.color.Color;
import evo.util.input.Key;
import evo.util.input.MouseButton;
import evo.util.time.FrameClock;

public class KeybindRow extends SettingRow {

    private static final String BINDING_LABEL = "press key";
    private static final String KEY_WIDTH_SAMPLE = "abcdef";
    private static final String UNBOUND_LABEL = "n/a";
    private static final String BINDING_HINT = "Esc or Del clears the bind";

    private static final float BINDING_PULSE_PERIOD = 260f;
    private static final float BINDING_PULSE_FLOOR = 0.45f;
    private static final float BINDING_FILL_ALPHA = 0.35f;

    private static final String ICON_GLYPH = "L";

    private static final float ROW_HEIGHT = 8f;

    private static final float CHIP_HEIGHT = 8f;
    private static final float CHIP_PAD_X = 4f;
    private static final float CHIP_GLOW_SOFTNESS = 8f;
    private static final float CHIP_GLOW_ALPHA = 0.35f;

    private static final float CHIP_CLASSIC_ALPHA = 0.05f;
    private static final float CHIP_FILL_ALPHA = 0.8f;
    private static final float ACTIVE_MIN = 0.05f;

    private static CornerRadii CHIP_RADIUS() {
        return RadiusFactory.all(RadiusRole.CHIP);
    }

    private final KeyBindSetting setting;
    private final BoundsCache bounds = new BoundsCache();

    /**
     * While true, render shows BINDING_LABEL with a pulsing accent, and keyPressed consumes the
     * next key.
     */
    private boolean binding = false;

    public KeybindRow(KeyBindSetting setting) {
        this.setting = setting;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float x, float y, float width, float hoverProgress, float displayHeight, int fadeAlpha, int scrollPanelMaxY, int menuMaxY, Theme theme) {
        beginRow(context, mouseX, mouseY, x, y, width, hoverProgress, theme);

        Color iconColor = theme.getGray().mix(theme.getColor(), displayHeight).mulAlpha(hoverProgress);
        drawRowIcon(context, ICON_GLYPH, x, y, iconColor.getRGB());

        // The label starts as BINDING_LABEL or UNBOUND_LABEL. Outside binding mode, a bound code
        // other than GLFW_KEY_UNKNOWN or 0 replaces it with the key's lowercased name, but only
        // when that name is non-blank. Any exception from the lookup leaves the default label in
        // place.
        String keyName = binding ? BINDING_LABEL : UNBOUND_LABEL;
        int keyCode = setting.getKeyCode();
        if (keyCode != org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN && keyCode != 0 && !binding) {
            try {
                String raw = Key.getKeyName(keyCode);
                if (raw != null && !raw.isBlank()) {
                    keyName = raw.toLowerCase();
                }
            } catch (Exception ignored) {
                // keeps the default label when the key has no name
            }
        }

        SizedFont font = rowLabelFont();
        // Outside binding mode the label width is capped at the width of KEY_WIDTH_SAMPLE, so a
        // long key name scrolls inside a fixed chip. While binding, the full BINDING_LABEL width
        // is used so it fits without scrolling. The chip adds CHIP_PAD_X on each side.
        float chipContentWidth = font.width(KEY_WIDTH_SAMPLE);
        float textWidth = font.width(keyName);
        float labelWidth = binding ? textWidth : Math.min(textWidth, chipContentWidth);
        float chipWidth = CHIP_PAD_X * 2f + labelWidth;
        float chipHeight = CHIP_HEIGHT;
        float chipX = rowTrailingX(x, width, chipWidth);
        float chipY = rowCenterY(y) - chipHeight / 2f;

        drawRowLabel(context, setting.getName(), x, y, rowLabelLimit(x, chipX, 6f), scrollPanelMaxY, theme);

        // displayHeight drives how far the fill moves toward the theme colour, and hoverProgress
        // fades it.
        Color chipFill = theme.getForegroundLight().mix(theme.getColor().mulAlpha(0.2f), displayHeight).mulAlpha(hoverProgress);

        if (displayHeight > ACTIVE_MIN) {
            ShapeRenderer.drawShadow(context.pose(), chipX, chipY, chipWidth, chipHeight, CHIP_GLOW_SOFTNESS, CHIP_RADIUS(), theme.getColor().mulAlpha(displayHeight * hoverProgress * CHIP_GLOW_ALPHA));
        }

        // The faint white underlay appears only while the classic fade value is above zero and
        // scales with it.
        float classicAlpha = GlassBackdrop.classicFade();
        if (classicAlpha > 0f) {
            context.drawRoundedRect(chipX, chipY, chipWidth, chipHeight, CHIP_RADIUS(), theme.getWhite().getRGBWithAlpha(CHIP_CLASSIC_ALPHA * hoverProgress * classicAlpha));
        }
        context.drawSurface(SurfaceKind.CONTROL, chipX, chipY, chipWidth, chipHeight, CHIP_RADIUS(), chipFill.getRGBWithAlpha(CHIP_FILL_ALPHA));

        // Outside binding mode the text colour is the scrollPanelMaxY argument as given; binding
        // mode overrides it with white.
        int textColor = scrollPanelMaxY;
        if (binding) {
            // flash = 0.45 + 0.55 * (0.5 + 0.5 * sin(t / 260)), so it swings between 0.45 and 1.0
            // over about 2π*260 ≈ 1634 ms, and the accent never fully disappears.
            float flash = BINDING_PULSE_FLOOR + (1f - BINDING_PULSE_FLOOR) * (float) (0.5 + 0.5 * Math.sin(FrameClock.elapsedMillis() / (double) BINDING_PULSE_PERIOD));
            context.drawSurface(SurfaceKind.ACCENT, chipX, chipY, chipWidth, chipHeight, CHIP_RADIUS(), theme.getColor().getRGBWithAlpha(hoverProgress * BINDING_FILL_ALPHA * flash));
            context.drawRoundedBorder(chipX, chipY, chipWidth, chipHeight, HudMetrics.borderFine(), CHIP_RADIUS(), theme.getColor().mulAlpha(hoverProgress * flash));
            textColor = theme.getWhite().getRGBWithAlpha(hoverProgress);
            Tooltips.tooltip(this, BINDING_HINT, chipX, chipY, chipWidth, chipHeight, Tooltips.Anchor.ABOVE, false);
        }

        float textY = chipY + (chipHeight - font.height()) / 2f + 0.5f;
        float textLimit = labelWidth;
        // The text is clipped to labelWidth, the same width used to size the chip, so it never
        // spills past the padding.
        context.drawScrollingText(font, keyName, chipX + CHIP_PAD_X, textY, textLimit, textColor);

        bounds.set(chipX, chipY, chipWidth, chipHeight);
        endRow(context);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        double scaledX = scaleMouseX(mouseX), scaledY = scaleMouseY(mouseY);
        if (binding && button.getButtonIndex() >= 2) {
            setting.setKeyCode(button.getButtonIndex());
            binding = false;
            return;
        }
        if (bounds.contains(scaledX, scaledY)) {
            binding = !binding;
        } else if (binding) {
            binding = false;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (binding) {
            // Escape, Backspace and Delete all clear the bind to GLFW_KEY_UNKNOWN, and any other
            // key becomes the new bind. Returning true marks the key as consumed, so it never
            // reaches the parent handler while binding.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) {
                setting.setKeyCode(org.lwjgl.glfw.GLFW.GLFW_KEY_UNKNOWN);
            } else {
                setting.setKeyCode(keyCode);
            }
            binding = false;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public float getWidth() {
        return 0f;
    }

    @Override
    public float getHeight() {
        return ROW_HEIGHT;
    }

    @Override
    public boolean isVisible() {
        return setting.getVisible().get();
    }

    @Override
    public KeyBindSetting getSetting() {
        return setting;
    }
}
