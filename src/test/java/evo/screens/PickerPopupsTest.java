package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.render.Rect;
import evo.render.RenderContext;
import evo.systems.base.modules.settings.BlockListSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.systems.client.screens.menu.popups.ColorPickerPopup;
import evo.systems.client.screens.menu.popups.ItemPickerPopup;
import evo.systems.client.screens.menu.popups.Popup;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.ArrayList;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The colour picker sets hue and brightness from where it is held; the item picker toggles the clicked item. */
class PickerPopupsTest {

    private final Theme theme = new ThemeManager().getCurrentTheme();

    private void draw(Popup popup, float mouseX, float mouseY) {
        popup.render(RenderContext.of((int) mouseX, (int) mouseY, 0f), mouseX, mouseY, 1f, theme);
    }

    @Test
    void colorPickerKeepsAlphaAndFollowsTheHeldArea() {
        ColorSetting setting = new ColorSetting("Glow", new Color(0x80FF0000));
        ColorPickerPopup picker = new ColorPickerPopup(new Rect(0, 0, 78, 48), setting);

        // The hue strip sits at the right edge; its middle is hue 0.5, cyan at full saturation.
        picker.onMouseClicked(70, 24, MouseButton.LEFT);
        draw(picker, 70, 24);
        picker.onMouseReleased(70, 24, MouseButton.LEFT);
        assertEquals(0x8000FFFF, setting.getColor().getRGB());

        // The bottom of the square is brightness 0; after the release the cursor no longer moves it.
        picker.onMouseClicked(20, 43, MouseButton.LEFT);
        draw(picker, 20, 60);
        picker.onMouseReleased(20, 60, MouseButton.LEFT);
        draw(picker, 5, 5);
        assertEquals(0x80000000, setting.getColor().getRGB());
    }

    @Test
    void itemPickerTogglesTheClickedItem() {
        BlockListSetting setting = new BlockListSetting("Blocks", new ArrayList<>());
        ItemPickerPopup picker = new ItemPickerPopup(setting, new Rect(0, 0, 150, 224));
        "elytra".chars().forEach(c -> picker.charTyped((char) c, 0));
        draw(picker, 0, 0);

        // The search leaves the elytra alone in the first cell of the grid, below the header and search field.
        picker.onMouseClicked(15, 45, MouseButton.LEFT);
        assertTrue(setting.contains(Items.ELYTRA));
        picker.onMouseClicked(15, 45, MouseButton.LEFT);
        assertFalse(setting.contains(Items.ELYTRA));
    }
}
