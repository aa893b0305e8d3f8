package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import evo.Evolution;
import evo.systems.base.modules.Module;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.util.time.FrameClock;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The click GUI built by Evolution.init opens, draws its module page and toggles the card clicked. */
class ClickGuiScreenTest {

    static {
        // The window handle of the stand-in host is 0, which LWJGL's argument checks refuse.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    @Test
    void clickingAModuleCardHeaderTogglesItsModule() throws Exception {
        if (Evolution.getInstance().getMenuScreen() == null) {
            Evolution.INSTANCE.init();
        }
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        Minecraft.getInstance().gui.setScreen(gui);
        assertSame(gui, Minecraft.getInstance().gui.screen());

        // Cards slide in over the first frames; the frame clock paces the animation.
        for (int frame = 0; frame < 25; frame++) {
            FrameClock.advance();
            gui.extractRenderState(null, 0, 0, 0f);
            gui.renderDeferred();
            Thread.sleep(50);
        }

        List<Module> modules = Evolution.getInstance().getModuleManager().getModules();
        List<Boolean> before = modules.stream().map(Module::isEnabled).toList();
        ClickGuiLayout layout = gui.getLayout();
        gui.mouseClicked(layout.getContentX() + 10, layout.getContentY() + 5, 0);

        long changed = 0;
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).isEnabled() != before.get(i)) changed++;
        }
        assertEquals(1, changed);
    }
}
