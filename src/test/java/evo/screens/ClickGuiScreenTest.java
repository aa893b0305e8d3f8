package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import evo.Evolution;
import evo.example.ExampleHost;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.WaypointsPage;
import evo.systems.waypoint.WaypointStore;
import evo.util.input.MouseButton;
import evo.util.time.FrameClock;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The click GUI built by Evolution.init opens, draws each page and toggles the module card clicked. */
class ClickGuiScreenTest {

    static {
        // The window handle of the stand-in host is 0, which LWJGL's argument checks refuse.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static ClickGuiScreen open() {
        if (Evolution.getInstance().getMenuScreen() == null) {
            Evolution.INSTANCE.init();
        }
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        Minecraft.getInstance().gui.setScreen(gui);
        assertSame(gui, Minecraft.getInstance().gui.screen());
        return gui;
    }

    /** Draws frames paced by the frame clock, which drives every animation. */
    private static void frames(ClickGuiScreen gui, int count) throws InterruptedException {
        for (int frame = 0; frame < count; frame++) {
            FrameClock.advance();
            gui.extractRenderState(null, 0, 0, 0f);
            gui.renderDeferred();
            Thread.sleep(50);
        }
    }

    @Test
    void everyPageDrawsAndTakesAClick() throws Exception {
        ClickGuiScreen gui = open();
        for (Category category : Category.values()) {
            gui.selectCategory(category);
            frames(gui, 2);
            gui.mouseClicked(gui.width / 2.0, gui.height / 2.0, 0);
            gui.mouseReleased(gui.width / 2.0, gui.height / 2.0, 0);
            frames(gui, 1);
        }
        gui.selectCategory(Category.COMBAT);
    }

    @Test
    void clickingAModuleCardHeaderTogglesItsModule() throws Exception {
        ClickGuiScreen gui = open();
        gui.selectCategory(Category.COMBAT);
        // Cards slide in over the first frames.
        frames(gui, 25);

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

    @Test
    void aClickInsideAnOpenRenameFieldMovesItsCaretAndKeepsItOpen() throws Exception {
        ClickGuiScreen gui = open();
        WaypointStore store = WaypointStore.getInstance();
        store.openWorld("rename_click");
        String id = store.add("Home", new BlockPos(0, 64, 0), "minecraft:overworld", 0, "", false).id();
        gui.selectCategory(Category.WAYPOINTS);
        frames(gui, 25);

        // Where the page last drew the row's name: its rename region (action 9).
        WaypointsPage page = (WaypointsPage) ExampleHost.field(gui, "waypointsPanel");
        int[] actions = (int[]) ExampleHost.field(page, "regionActions");
        float[] bounds = (float[]) ExampleHost.field(page, "regionBounds");
        int region = 0;
        while (actions[region] != 9) region++;
        double x = bounds[region * 4] + 1, y = bounds[region * 4 + 1] + bounds[region * 4 + 3] / 2;

        page.handleMouseClicked(x, y, MouseButton.LEFT);
        frames(gui, 1);
        // The second click lands on the open field, before the name's first letter.
        page.handleMouseClicked(x, y, MouseButton.LEFT);
        page.charTyped('X', 0);
        page.keyPressed(257, 0, 0);
        assertEquals("XHome", store.byId(id).name());
    }
}
