package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.press;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.google.gson.JsonObject;

import evo.systems.base.modules.impl.misc.ZoomModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.client.screens.title.TitleButtonRegistry;
import evo.systems.social.SocialToastWidget;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Zoom's options on the host's mouse, frame, HUD and sounds (its key C held), WorldTweaks' custom sky with the sun, moon and
 * clouds, and the title screen's social toasts.
 */
final class ExampleZoom {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final ZoomModule ZOOM = ZoomModule.INSTANCE;

    private ExampleZoom() {
    }

    static void run() {
        ZOOM.setKeyCode(GLFW.GLFW_KEY_C);
        ZOOM.mode.set("Hold");
        ZOOM.zoomInTime.setCurrent(0f); // the zoom and the wheel's steps take effect at once
        ZOOM.zoomOutTime.setCurrent(0f);
        ZOOM.scrollZoomSmoothness.setCurrent(0f);
        step("zoom: mouse turn", ExampleZoom::turn);
        step("zoom: view bobbing", ExampleZoom::bobbing);
        step("zoom: spyglass sound", ExampleZoom::sound);
        step("zoom: spyglass", ExampleZoom::spyglass);
        step("zoom: scroll", ExampleZoom::scroll);
        step("custom sky: sun, moon and clouds", ExampleZoom::sky);
        step("title screen: social toasts", ExampleZoom::toasts);
    }

    /** A 100 pixel move of the mouse turns Steve less while zoomed (Relative Sensitivity) and, with Cinematic Camera, smoothly. */
    private static void turn() {
        float plain = turned();
        zoom(true);
        float relative = turned();
        ZOOM.cinematicCamera.setEnabled(true);
        float cinematic = turned();
        ZOOM.cinematicCamera.setEnabled(false);
        zoom(false);
        say(String.format("a 100 px move of the mouse turns Steve %.2f°; zoomed (FOV %.1f°) %.2f° at Relative Sensitivity 100;"
                + " with Cinematic Camera %.2f° at first, the smooth camera holding the rest back", plain, 70 / 4.0, relative, cinematic));
    }

    /** How far a 100 pixel move of the mouse turns Steve, in degrees. */
    private static float turned() {
        float before = MC.player.getYRot();
        MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
        return MC.player.getYRot() - before;
    }

    /** Steve mid-stride: the view dips as much on screen while zoomed with Relative View Bobbing, more without it. */
    private static void bobbing() {
        ClientAvatarState walk = MC.player.avatarState();
        walk.bob = walk.bobO = 0.1f;
        float plain = dip();
        zoom(true);
        float relative = dip();
        ZOOM.relativeViewBobbing.setEnabled(false);
        float full = dip();
        ZOOM.relativeViewBobbing.setEnabled(true);
        zoom(false);
        walk.bob = walk.bobO = 0f;
        say(String.format("Steve mid-stride: the frame's projection dips the view by %.3f; zoomed %.3f with Relative View Bobbing, %.3f without",
                plain, relative, full));
    }

    /** The vertical shift the view's bob gives the frame's projection. */
    private static float dip() {
        frame(0f);
        return -projection().m31();
    }

    /** The sounds a zoom in and out plays. */
    private static void sound() {
        List<String> always = zoomSounds();
        ZOOM.spyglassSound.set("With Overlay");
        ZOOM.spyglassOverlay.set("Holding");
        List<String> holding = zoomSounds();
        ZOOM.spyglassOverlay.set("Always");
        ZOOM.spyglassSound.set("Never");
        List<String> never = zoomSounds();
        ZOOM.spyglassSound.set("Always");
        say("C held and let go: the sounds played " + always + "; With Overlay while the overlay shows only with a spyglass " + holding
                + "; Never " + never);
    }

    private static List<String> zoomSounds() {
        List<SoundInstance> playing = MC.getSoundManager().playing();
        int before = playing.size();
        zoom(true);
        zoom(false);
        return playing.subList(before, playing.size()).stream().map(sound -> sound.getLocation().getPath()).toList();
    }

    /** Zoomed, the HUD draws the spyglass's scope by Spyglass Overlay; Steve holds up a spyglass (the use button held), and the zoom stacks on it by Spyglass Behaviour (FOV and turn). */
    private static void spyglass() {
        int slot = MC.player.getInventory().getSelectedSlot();
        ItemStack held = MC.player.getInventory().getItem(slot);
        zoom(true);
        String overlays = each(ZOOM.spyglassOverlay, ExampleZoom::scope, "Always", "Never", "Holding");
        zoom(false);
        MC.player.getInventory().setItem(slot, new ItemStack(Items.SPYGLASS));
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), GLFW.GLFW_PRESS);
        MC.tick();
        String up = each(ZOOM.spyglassOverlay, ExampleZoom::scope, "Holding");
        float scoped = fov();
        zoom(true);
        String behaviours = each(ZOOM.spyglassBehaviour, () -> {
            frame(0f);
            return String.format("%.2f° (a 100 px move turns %.2f°)", fov(), turned());
        }, "Combine", "Override", "None");
        zoom(false);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0), GLFW.GLFW_RELEASE);
        MC.tick();
        MC.player.getInventory().setItem(slot, held);
        say("zoomed, the HUD draws the spyglass overlay with Spyglass Overlay" + overlays + "; with a spyglass up" + up);
        say(String.format("a spyglass up: the world's FOV %.1f°; zoomed as well:%s", scoped, behaviours));
    }

    /** What is seen with each of these values of the mode setting, which is then put back. */
    private static String each(ModeSetting setting, Supplier<Object> seen, String... values) {
        String was = setting.get();
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            setting.set(value);
            out.append(' ').append(value).append(' ').append(seen.get());
        }
        setting.set(was);
        return out.toString();
    }

    /** Whether the frame's HUD drew the spyglass's scope. */
    private static boolean scope() {
        frame(0f);
        return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream()
                .anyMatch(e -> ((GuiGraphicsExtractor.Element) e).what().contains("spyglass_scope"));
    }

    /** A wheel step up, zoomed, zooms further and leaves the hotbar where it is; unzoomed, or with Scroll Zoom off, it moves the hotbar. */
    private static void scroll() {
        int slot = MC.player.getInventory().getSelectedSlot();
        zoom(true);
        String zoomed = scrolled();
        ZOOM.scrollZoom.setEnabled(false);
        String off = scrolled();
        ZOOM.scrollZoom.setEnabled(true);
        zoom(false);
        String unzoomed = scrolled();
        MC.player.getInventory().setSelectedSlot(slot);
        say("a wheel step up from hotbar slot " + slot + ": zoomed " + zoomed + "; with Scroll Zoom off " + off + "; unzoomed " + unzoomed);
    }

    private static String scrolled() {
        frame(0f);
        float before = fov();
        MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
        frame(0f);
        return String.format("FOV %.1f° -> %.1f°, slot %d", before, fov(), MC.player.getInventory().getSelectedSlot());
    }

    /** While WorldTweaks draws its sky, vanilla's clouds stay out unless Show Clouds, and its sun and moon come over it with Show Sun & Moon. */
    private static void sky() {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        boolean was = tweaks.isEnabled();
        JsonObject selected = new JsonObject();
        tweaks.modeSetting.save(selected);
        tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Sky")));
        tweaks.setToggled(false);
        String vanilla = skyOfFrame();
        tweaks.setToggled(true);
        String custom = skyOfFrame();
        tweaks.showClouds.setEnabled(true);
        String clouds = skyOfFrame();
        tweaks.showClouds.setEnabled(false);
        tweaks.showSunMoon.setEnabled(true);
        String sunMoon = skyOfFrame();
        tweaks.showSunMoon.setEnabled(false);
        tweaks.modeSetting.load(selected);
        tweaks.setToggled(was);
        say("the frame's passes and sun-and-moon draws: " + vanilla + "; with WorldTweaks' custom sky " + custom + "; with its Show Clouds "
                + clouds + "; with its Show Sun & Moon " + sunMoon + " (the second over the custom sky)");
    }

    private static String skyOfFrame() {
        frame(0f);
        return MC.levelRenderer.framePasses + " " + MC.levelRenderer.sunAndMoonDraws;
    }

    /** The title screen holds the social toasts, where the menu's layout leaves them; signed out nothing is queued, so they stay hidden. */
    private static void toasts() {
        TitleScreen title = new TitleScreen();
        MC.gui.setScreen(title);
        frame(0f);
        SocialToastWidget toasts = title.children().stream().filter(SocialToastWidget.class::isInstance).map(SocialToastWidget.class::cast)
                .findFirst().orElse(null);
        MC.gui.setScreen(null);
        say("the title screen holds the social toasts: " + (toasts != null) + (toasts == null ? "" : ", left out of the menu's layout ("
                + TitleButtonRegistry.styleOf(toasts).section() + ") at " + toasts.getX() + ", " + toasts.getY() + ", drawn " + toasts.getWidth()
                + " px wide with nothing queued"));
    }

    /** The zoom key C held down or let go, and a frame. */
    private static void zoom(boolean on) {
        press(GLFW.GLFW_KEY_C, on ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
        frame(0f);
    }

    /** The world's FOV of the last frame, from its projection. */
    private static float fov() {
        return (float) Math.toDegrees(2 * Math.atan(1 / projection().m11()));
    }

    private static Matrix4f projection() {
        return MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix;
    }
}
