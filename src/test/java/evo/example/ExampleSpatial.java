package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;
import static evo.joins.SpatialJoinsTest.InHost.closeAndSettle;

import evo.mixin.HandledScreenAccessor;
import evo.systems.base.modules.impl.render.SpatialGUIModule;
import evo.systems.spatial.SpatialGuiState;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/** The spatial GUI's panel in the level: its pose and alpha by the settings, the camera, the HUD, the FOV and a click on it. */
public final class ExampleSpatial {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final SpatialGUIModule SPATIAL = SpatialGUIModule.INSTANCE;

    private ExampleSpatial() {
    }

    static void run() {
        step("spatial GUI panel", ExampleSpatial::panel);
    }

    private static void panel() throws InterruptedException {
        SPATIAL.setToggled(true);
        closeAndSettle();
        Vec3 eyes = MC.gameRenderer.mainCamera().position();
        ItemStack[] slots = open();
        String opening = panelSeen();
        Thread.sleep(SPATIAL.openDurationMs());
        frame(0f);
        Vec3 camera = MC.gameRenderer.mainCamera().position();
        say("a chest opened with Spatial GUI on (Third Person) is drawn in the level as a panel " + opening + " as it opens, "
                + panelSeen() + " once open; its picture holds " + pictureDraws("item ") + " of its items, the window "
                + windowDraws("item "));
        say(String.format("  the camera glides from the eyes at %s over the shoulder to %s (%.2f blocks away)", at(eyes), at(camera),
                camera.distanceTo(eyes)));
        clickFirstSlot();
        say("  a click where the panel shows the chest's first slot picks up " + MC.player.containerMenu.getCarried() + "; the slot holds "
                + slots[0]);
        clickFirstSlot();
        closeAndSettle();
        say(String.format("  closed, the camera glides back to %s (%.2f blocks from the eyes)", at(MC.gameRenderer.mainCamera().position()),
                MC.gameRenderer.mainCamera().position().distanceTo(eyes)));

        SPATIAL.size.setCurrent(50f);
        SPATIAL.distance.setCurrent(160f);
        SPATIAL.opacity.setCurrent(50f);
        SPATIAL.openStyle.set("Pop");
        open();
        opening = panelSeen();
        Thread.sleep(SPATIAL.openDurationMs());
        frame(0f);
        say("  with Size 50, Distance 160, Opacity 50 and Pop: " + opening + " as it opens, " + panelSeen() + " once open");
        closeAndSettle();
        SPATIAL.size.setCurrent(100f);
        SPATIAL.distance.setCurrent(100f);
        SPATIAL.opacity.setCurrent(100f);
        SPATIAL.openStyle.set("Unfold");

        SPATIAL.camera.set("First Person");
        open();
        Thread.sleep(SPATIAL.openDurationMs());
        frame(0f);
        say(String.format("  Camera First Person: the camera stays %.2f blocks from the eyes, the panel %s", MC.gameRenderer.mainCamera()
                .position().distanceTo(eyes), panelSeen()));
        closeAndSettle();
        SPATIAL.camera.set("Third Person");

        String line = "A line while the panel is up";
        int fov = Math.round(MC.gameRenderer.mainCamera().calculateFov(0f));
        open();
        MC.gui.hud.getChat().addMessage(Component.literal(line));
        Thread.sleep(SPATIAL.openDurationMs());
        frame(0f);
        long shown = windowDraws("text " + line);
        closeAndSettle();
        SPATIAL.hideHud.setEnabled(true);
        SPATIAL.zoomFov.setEnabled(true);
        SPATIAL.fov.setCurrent(100f);
        open();
        MC.gui.hud.getChat().addMessage(Component.literal(line));
        Thread.sleep(SPATIAL.openDurationMs());
        frame(0f);
        say(String.format("  the HUD draws a new chat line %d time(s) beside the panel, with Hide HUD %d; the world's FOV %d, with Override"
                + " FOV at 100: %.0f", shown, windowDraws("text " + line), fov, MC.gameRenderer.mainCamera().calculateFov(0f)));
        closeAndSettle();
        say(String.format("  closed, the FOV is back to %.0f", MC.gameRenderer.mainCamera().calculateFov(0f)));
        SPATIAL.hideHud.setEnabled(false);
        SPATIAL.zoomFov.setEnabled(false);
        SPATIAL.fov.setCurrent(70f);
    }

    /** Opens a chest with ender pearls in its first slot and ticks until the spatial GUI takes it over, then draws a frame. */
    private static ItemStack[] open() throws InterruptedException {
        ItemStack[] slots = ExampleScreens.openChest(new ItemStack(Items.ENDER_PEARL, 16));
        for (int tick = 0; tick < 20 && !SpatialGuiState.ownsScreen(MC.gui.screen()); tick++, Thread.sleep(50)) MC.tick();
        frame(0f);
        return slots;
    }

    /** The vertices of the panel the last frame drew in the level (from the camera): bottom left, bottom right, top right, top left. */
    public static List<SubmitNodeStorage.Vertex> panelVertices() {
        SubmitNodeStorage storage = MC.gameRenderer.getSubmitNodeStorage();
        for (int i = 0; i < storage.customGeometrySubmits().size(); i++) {
            if (storage.customGeometrySubmits().get(i).setup().textures().containsValue(evo.Evolution.id("spatial_panel"))) {
                return storage.customGeometryVertices().get(i);
            }
        }
        return List.of();
    }

    /** The panel's width, distance from the camera and alpha in the last frame. */
    private static String panelSeen() {
        List<SubmitNodeStorage.Vertex> quad = panelVertices();
        if (quad.isEmpty()) return "not drawn";
        Vector3f left = point(quad.get(0)), right = point(quad.get(1));
        Vector3f center = new Vector3f();
        quad.forEach(vertex -> center.add(point(vertex).div(quad.size())));
        return String.format("%.2f blocks wide, %.2f away, alpha %.2f", left.distance(right), center.length(),
                (quad.get(0).argb() >>> 24) / 255f);
    }

    /** Moves the mouse to where the panel shows the chest's first slot and clicks there. */
    private static void clickFirstSlot() {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) MC.gui.screen();
        HandledScreenAccessor image = (HandledScreenAccessor) screen;
        var slot = screen.getMenu().slots.get(0);
        List<SubmitNodeStorage.Vertex> quad = panelVertices();
        float u = (image.getX() + slot.x + 8f) / screen.width, v = 1f - (image.getY() + slot.y + 8f) / screen.height;
        Vector3f bottomLeft = point(quad.get(0));
        Vector3f across = point(quad.get(1)).sub(bottomLeft), up = point(quad.get(3)).sub(bottomLeft);
        Vector3f onPanel = bottomLeft.add(across.mul(u)).add(up.mul(v));
        CameraRenderState camera = MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        Vector4f clip = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).transform(new Vector4f(onPanel, 1f));
        double x = (clip.x / clip.w + 1) / 2 * MC.getWindow().getScreenWidth();
        double y = (1 - clip.y / clip.w) / 2 * MC.getWindow().getScreenHeight();
        MC.mouseHandler.onMove(MC.getWindow().handle(), x, y);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, 0), GLFW.GLFW_RELEASE);
    }

    private static Vector3f point(SubmitNodeStorage.Vertex vertex) {
        return new Vector3f(vertex.x(), vertex.y(), vertex.z());
    }

    /** How many of the window's GUI elements in the last frame start with what. */
    private static long windowDraws(String what) {
        return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream()
                .filter(e -> ((GuiGraphicsExtractor.Element) e).what().startsWith(what)).count();
    }

    /** How many of the GUI elements drawn into the panel's picture (its target, as the panel samples it) start with what. */
    private static long pictureDraws(String what) {
        return MC.getTextureManager().getTexture(evo.Evolution.id("spatial_panel")).getTexture().guiDrawn().stream()
                .filter(e -> ((GuiGraphicsExtractor.Element) e).what().startsWith(what)).count();
    }

    private static String at(Vec3 pos) {
        return String.format("(%.2f %.2f %.2f)", pos.x, pos.y, pos.z);
    }
}
