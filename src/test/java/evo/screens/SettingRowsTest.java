package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.render.RenderContext;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.popups.ColorPickerPopup;
import evo.systems.client.screens.menu.rows.ColorRow;
import evo.systems.client.screens.menu.rows.KeybindRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Each row, once drawn, changes its setting from a click (and a key or drag where it takes one). */
class SettingRowsTest {

    private static final float WIDTH = 200f;
    private final Theme theme = new ThemeManager().getCurrentTheme();

    private void draw(SettingRow row, float mouseX, float mouseY) {
        row.render(RenderContext.of((int) mouseX, (int) mouseY, 0f), mouseX, mouseY, 0f, 0f, WIDTH, 1f, 1f,
                0xFFFFFFFF, 0xFFFFFFFF, 0xFF888888, theme);
    }

    /** Clicks along the row's middle line, left to right, until the setting reports the change. */
    private boolean clickAcross(SettingRow row, Runnable afterClick, BooleanSupplier changed) {
        float y = row.getHeight() / 2f;
        for (float x = 0f; x < WIDTH; x += 2f) {
            draw(row, x, y);
            row.onMouseClicked(x, y, MouseButton.LEFT);
            afterClick.run();
            if (changed.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    void toggleSliderAndKeybindRowsChangeTheirSettings() {
        BooleanSetting toggle = new BooleanSetting("Sprint", false);
        assertTrue(clickAcross(new ToggleRow(toggle), () -> { }, toggle::isEnabled));

        NumberSetting number = new NumberSetting("Range", 3f, 1f, 6f, 0.5f);
        SliderRow slider = new SliderRow(number);
        assertTrue(clickAcross(slider, () -> {
            draw(slider, WIDTH * 4, slider.getHeight() / 2f);
            slider.onMouseReleased(WIDTH * 4, 0, MouseButton.LEFT);
        }, () -> number.getCurrent() != 3f));
        assertEquals(6f, number.getCurrent(), 1e-4f);

        KeyBindSetting bind = new KeyBindSetting("Key");
        KeybindRow keybind = new KeybindRow(bind);
        assertTrue(clickAcross(keybind, () -> keybind.keyPressed(GLFW.GLFW_KEY_R, 0, 0),
                () -> bind.getKeyCode() == GLFW.GLFW_KEY_R));
    }

    @Test
    void colourRowsOfTheSameNameEachOpenTheirOwnPicker() {
        if (Evolution.getInstance().getMenuScreen() == null) Evolution.INSTANCE.init();
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        Minecraft.getInstance().gui.setScreen(gui);
        ColorSetting first = new ColorSetting("Color", new Color(0xFFFF0000));
        ColorSetting second = new ColorSetting("Color", new Color(0xFF00FF00));
        assertTrue(clickAcross(new ColorRow(first), () -> { }, () -> hasPicker(gui, first)));
        assertTrue(clickAcross(new ColorRow(second), () -> { }, () -> hasPicker(gui, second)));
    }

    private static boolean hasPicker(ClickGuiScreen gui, ColorSetting setting) {
        return gui.getPopupSettings().stream().anyMatch(popup -> popup instanceof ColorPickerPopup picker && picker.getSetting() == setting);
    }
}
