package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.example.ExampleHost;
import evo.systems.base.modules.impl.misc.ZoomModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.social.SocialService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Zoom's options, the custom sky's clouds, sun and moon, and the title screen's social toasts, on the stand-in host with the mixins applied. */
class ZoomSkyToastJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void relativeSensitivitySlowsTheMouseTurnWhileZoomed() throws Throwable {
        host.run("relativeSensitivity");
    }

    @Test
    void cinematicCameraSmoothsTheTurnOnlyWhileZoomed() throws Throwable {
        host.run("cinematicCamera");
    }

    @Test
    void relativeViewBobbingScalesTheBobByTheZoom() throws Throwable {
        host.run("relativeViewBobbing");
    }

    @Test
    void aZoomInAndOutPlaysTheSpyglassSoundsUnlessNever() throws Throwable {
        host.run("spyglassSound");
    }

    @Test
    void spyglassBehavOverrideAndNoneChangeTheSpyglassFov() throws Throwable {
        host.run("spyglassBehaviour");
    }

    @Test
    void theWheelZoomsWhileZoomedAndLeavesTheHotbar() throws Throwable {
        host.run("scrollZoom");
    }

    @Test
    void lettingGoZoomsOutFromTheWheelsLevelOverTheZoomOutTime() throws Throwable {
        host.run("zoomOut");
    }

    @Test
    void theHudDrawsTheSpyglassOverlayWhileZoomedUnlessNever() throws Throwable {
        host.run("spyglassOverlay");
    }

    @Test
    void theCustomSkyLeavesTheCloudsOutUnlessShowClouds() throws Throwable {
        host.run("clouds");
    }

    @Test
    void showSunAndMoonDrawsThemAgainOverTheCustomSky() throws Throwable {
        host.run("sunAndMoon");
    }

    @Test
    void theTitleScreenDrawsAQueuedSocialToast() throws Throwable {
        host.run("socialToast");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static final ZoomModule ZOOM = ZoomModule.INSTANCE;

        public static void main(String[] args) {
            ExampleHost.startInWorld();
            ZOOM.setKeyCode(GLFW.GLFW_KEY_C);
            ZOOM.mode.set("Hold");
            ZOOM.zoomInTime.setCurrent(0f);
            ZOOM.zoomOutTime.setCurrent(0f);
            ZOOM.scrollZoomSmoothness.setCurrent(0f);
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        /** The zoom key held down or let go, and a frame. */
        private static void zoom(boolean on) {
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), on ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_C, 0, 0));
            frame();
        }

        private static float turned() {
            float before = MC.player.getYRot();
            MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
            return MC.player.getYRot() - before;
        }

        private static Matrix4f projection() {
            return MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix;
        }

        private static float fov() {
            frame();
            return (float) Math.toDegrees(2 * Math.atan(1 / projection().m11()));
        }

        private static List<String> hud() {
            frame();
            return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> ((GuiGraphicsExtractor.Element) e).what()).toList();
        }

        public static void relativeSensitivity() {
            float plain = turned();
            zoom(true);
            float zoomed = turned();
            zoom(false);
            assertEquals(plain / 4, zoomed, 1e-3f);
        }

        public static void cinematicCamera() {
            ZOOM.cinematicCamera.setEnabled(true);
            float plain = turned();
            zoom(true);
            float zoomed = turned();
            zoom(false);
            ZOOM.cinematicCamera.setEnabled(false);
            assertEquals(plain / 4 / 2, zoomed, 1e-3f);
        }

        public static void relativeViewBobbing() {
            MC.player.avatarState().bob = MC.player.avatarState().bobO = 0.1f;
            zoom(true);
            float relative = projection().m31();
            ZOOM.relativeViewBobbing.setEnabled(false);
            frame();
            float full = projection().m31();
            ZOOM.relativeViewBobbing.setEnabled(true);
            zoom(false);
            MC.player.avatarState().bob = MC.player.avatarState().bobO = 0f;
            assertEquals(full / 4, relative, 1e-4f);
        }

        public static void spyglassSound() {
            var playing = MC.getSoundManager().playing();
            int before = playing.size();
            zoom(true);
            zoom(false);
            List<String> always = playing.subList(before, playing.size()).stream().map(s -> s.getLocation().getPath()).toList();
            ZOOM.spyglassSound.set("Never");
            before = playing.size();
            zoom(true);
            zoom(false);
            int never = playing.size() - before;
            ZOOM.spyglassSound.set("Always");
            assertEquals(List.of("item.spyglass.use", "item.spyglass.stop_using"), always);
            assertEquals(0, never);
        }

        public static void spyglassBehaviour() {
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.SPYGLASS));
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), GLFW.GLFW_PRESS);
            MC.tick();
            float spyglassTurn = turned();
            zoom(true);
            float combine = fov();
            ZOOM.spyglassBehaviour.set("Override");
            float override = fov();
            ZOOM.spyglassBehaviour.set("None");
            float none = fov(), noneTurn = turned();
            zoom(false);
            float noneOut = (float) Math.toDegrees(2 * Math.atan(1 / projection().m11()));
            ZOOM.spyglassBehaviour.set("Combine");
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), GLFW.GLFW_RELEASE);
            MC.tick();
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            assertEquals(7f, noneOut, 1e-2f, "None keeps the spyglass view in the frame the zoom goes out");
            assertEquals(7f / 4, combine, 1e-2f);
            assertEquals(70f / 4, override, 1e-2f);
            assertEquals(7f, none, 1e-2f);
            assertEquals(spyglassTurn, noneTurn, 1e-3f, "None turns as the spyglass view shows, unslowed by the zoom");
        }

        public static void scrollZoom() {
            MC.player.getInventory().setSelectedSlot(4);
            zoom(true);
            MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
            float zoomed = fov();
            int slot = MC.player.getInventory().getSelectedSlot();
            ZOOM.scrollZoom.setEnabled(false);
            MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
            ZOOM.scrollZoom.setEnabled(true);
            zoom(false);
            assertEquals(70f / 6, zoomed, 1e-2f);
            assertEquals(4, slot);
            assertEquals(3, MC.player.getInventory().getSelectedSlot());
        }

        public static void zoomOut() throws InterruptedException {
            ZOOM.zoomOutTime.setCurrent(0.5f);
            zoom(true);
            MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
            float scrolled = fov();
            zoom(false);
            float out = fov();
            Thread.sleep(600);
            float back = fov();
            ZOOM.zoomOutTime.setCurrent(0f);
            zoom(true);
            float again = fov();
            zoom(false);
            assertTrue(scrolled <= out && out < 70f / 4, "the frame after letting go goes out from " + scrolled + "°, not " + out + "°");
            assertEquals(70f, back, 1e-2f);
            assertEquals(70f / 4, again, 1e-2f, "the next zoom starts without the wheel's steps");
        }

        public static void spyglassOverlay() {
            boolean unzoomed = hud().stream().anyMatch(what -> what.contains("spyglass_scope"));
            zoom(true);
            boolean zoomed = hud().stream().anyMatch(what -> what.contains("spyglass_scope"));
            ZOOM.spyglassOverlay.set("Never");
            boolean never = hud().stream().anyMatch(what -> what.contains("spyglass_scope"));
            ZOOM.spyglassOverlay.set("Always");
            zoom(false);
            assertFalse(unzoomed);
            assertTrue(zoomed);
            assertFalse(never);
        }

        /** WorldTweaks on with only its Sky aspect. */
        private static void customSky(boolean on) {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Sky")));
            tweaks.setToggled(on);
        }

        public static void clouds() {
            customSky(true);
            frame();
            List<String> custom = MC.levelRenderer.framePasses;
            WorldTweaksModule.INSTANCE.showClouds.setEnabled(true);
            frame();
            List<String> shown = MC.levelRenderer.framePasses;
            WorldTweaksModule.INSTANCE.showClouds.setEnabled(false);
            customSky(false);
            assertEquals(List.of("sky", "main", "weather"), custom);
            assertEquals(List.of("sky", "main", "clouds", "weather"), shown);
        }

        public static void sunAndMoon() {
            customSky(true);
            frame();
            int custom = MC.levelRenderer.sunAndMoonDraws;
            WorldTweaksModule.INSTANCE.showSunMoon.setEnabled(true);
            frame();
            int shown = MC.levelRenderer.sunAndMoonDraws;
            WorldTweaksModule.INSTANCE.showSunMoon.setEnabled(false);
            customSky(false);
            assertEquals(1, custom);
            assertEquals(2, shown);
        }

        public static void socialToast() throws InterruptedException {
            SocialService.pushPopup(new SocialService.Popup("Alex", 1, SocialService.PopupKind.ACCEPTED));
            MC.gui.setScreen(new TitleScreen());
            boolean drawn = false;
            for (int i = 0; i < 50 && !drawn; i++, Thread.sleep(20)) drawn = hud().contains("text Alex accepted your request");
            MC.gui.setScreen(null);
            SocialService.dismissPopup();
            assertTrue(drawn);
        }
    }
}
