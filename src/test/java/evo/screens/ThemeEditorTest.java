package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import evo.Evolution;
import evo.systems.base.modules.Category;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeFiles;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.util.color.Color;
import evo.util.time.FrameClock;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** On the appearance page, Ctrl+S writes the edited user theme to its file. */
class ThemeEditorTest {

    static {
        // The window handle of the stand-in host is 0, which LWJGL's argument checks refuse.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static void frames(ClickGuiScreen gui, int count) throws InterruptedException {
        for (int frame = 0; frame < count; frame++) {
            FrameClock.advance();
            gui.extractRenderState(null, 0, 0, 0f);
            gui.renderDeferred();
            Thread.sleep(30);
        }
    }

    @Test
    void ctrlSSavesTheEditedUserTheme() throws Exception {
        if (Evolution.getInstance().getMenuScreen() == null) {
            Evolution.INSTANCE.init();
        }
        ThemeManager themes = Evolution.getInstance().getThemeManager();
        Theme mine = UserThemeStore.create(themes, themes.getCurrentTheme(), "Editor Test");
        themes.commitTheme(mine);
        Path file = ThemeFiles.fileOf(mine).toPath();

        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        Minecraft.getInstance().gui.setScreen(gui);
        gui.selectCategory(Category.APPEARANCE);
        frames(gui, 3);

        mine.setColor(new Color(0xFF12A4E6));
        frames(gui, 1);
        assertNotEquals(ThemeFiles.toJson(mine), Files.readString(file));

        gui.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        assertEquals(ThemeFiles.toJson(mine), Files.readString(file));
    }
}
