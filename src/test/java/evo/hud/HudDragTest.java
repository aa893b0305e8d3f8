package evo.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evo.eventapi.EventManager;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import evo.Evolution;
import evo.EvolutionClient;
import evo.render.EvoGraphics;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.other.RenderHudEvent;
import evo.systems.base.modules.hud.CoordinatesHud;
import evo.systems.base.modules.hud.HudElement;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.settings.MultiSelectSetting;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** With chat open, a press on a HUD element, a mouse move and a release move the element, and the new place is what the module saves. */
class HudDragTest {

    @Test
    void draggingAnElementInChatMovesItAndItsSavedPlace() {
        if (Evolution.getInstance().getModuleManager() == null) new EvolutionClient().onInitializeClient();
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Steve"));
        InterfaceModule hud = InterfaceModule.INSTANCE;
        hud.setToggled(true);
        MultiSelectSetting elements = (MultiSelectSetting) hud.getSettings().stream()
                .filter(setting -> setting.getName().equals("Elements")).findFirst().orElseThrow();
        elements.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Information")));
        mc.gui.setScreen(new ChatScreen());

        frame();
        JsonObject before = placeOfInformation(hud);
        float x = before.get("offsetX").getAsFloat(), y = before.get("offsetY").getAsFloat();

        // Mouse positions are in window pixels; the HUD is half that size.
        mc.mouseHandler.setPosition(x * 2, y * 2);
        EventManager.call(new MouseButtonEvent(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        mc.mouseHandler.setPosition((x + 200) * 2, (y + 100) * 2);
        frame();
        EventManager.call(new MouseButtonEvent(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE));
        frame();

        JsonObject after = placeOfInformation(hud);
        assertEquals(x + 200, after.get("offsetX").getAsFloat(), 1e-3f);
        assertEquals(y + 100, after.get("offsetY").getAsFloat(), 1e-3f);
    }

    @Test
    void placeFollowsItsAnchorOnResizeStaysOnScreenAndSurvivesSaveAndReset() {
        CoordinatesHud element = new CoordinatesHud("Information", 0, 0, 960, 495.5f, -20f, 10f, HudElement.Align.TOP_RIGHT);
        element.windowResized(960, 495.5f);
        assertEquals(940f, element.getX());

        element.set(500f, 200f);
        element.update(960, 495.5f);
        element.windowResized(1920, 991);
        assertEquals(1460f, element.getX());
        assertEquals(200f, element.getY());

        element.set(2500f, -30f);
        element.update(1920, 991);
        assertEquals(1920f, element.getX());
        assertEquals(0f, element.getY());

        CoordinatesHud reloaded = new CoordinatesHud("Information", 0, 0, 960, 495.5f, -20f, 10f, HudElement.Align.TOP_RIGHT);
        reloaded.load(element.save());
        reloaded.windowResized(1920, 991);
        assertEquals(1920f, reloaded.getX());
        reloaded.resetToDefault();
        assertEquals(1900f, reloaded.getX());
        assertEquals(10f, reloaded.getY());
    }

    private static void frame() {
        EventManager.call(new RenderHudEvent(new EvoGraphics(new GuiRenderState()), 0f));
    }

    private static JsonObject placeOfInformation(InterfaceModule hud) {
        return hud.save().getAsJsonObject("HudElements").getAsJsonObject("Information");
    }
}
