package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.example.ExampleHost;
import evo.example.ExampleScreens;
import evo.example.ExampleSpatial;
import evo.mixin.HandledScreenAccessor;
import evo.systems.base.modules.impl.render.SpatialGUIModule;
import evo.systems.spatial.SpatialGuiState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The frame's level pass, camera, mouse, menu blur and HUD reach the spatial GUI: a chest opens as a panel in the level. */
public class SpatialJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void chestOpensAsAPanelBesideTheShoulderAndIsClickedWhereDrawn() throws Throwable {
        host.run("job", "panel");
    }

    @Test
    void flatAndCurvedFirstPersonPanelsAreClickedUnderTheCrosshair() throws Throwable {
        host.run("job", "crosshair");
    }

    @Test
    void worldBlurReplacesTheMenuBlurAndThePlayerIsStillDrawn() throws Throwable {
        host.run("job", "blur");
    }

    @Test
    void hideHotbarLeavesTheEffectsOut() throws Throwable {
        host.run("job", "hotbar");
    }

    /** Loaded by the launcher: starts the mod in a level with Steve; each job opens a chest with the spatial GUI on. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static final SpatialGUIModule SPATIAL = SpatialGUIModule.INSTANCE;

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        public static void job(String job) throws InterruptedException {
            SPATIAL.setToggled(true);
            MC.player.setYRot(0f);
            MC.player.setXRot(0f);
            ItemStack[] slots = new ItemStack[27];
            Arrays.fill(slots, ItemStack.EMPTY);
            slots[0] = new ItemStack(Items.ENDER_PEARL, 16);
            switch (job) {
                case "panel" -> {
                    frame();
                    Vec3 eyes = MC.gameRenderer.mainCamera().position();
                    List<SubmitNodeStorage.Vertex> opening = openChest(slots);
                    List<Object> picture = MC.getTextureManager().getTexture(Evolution.id("spatial_panel")).getTexture().guiDrawn();
                    assertTrue(drawn(picture, "item " + slots[0]), "the pearls drawn into the panel's picture");
                    List<SubmitNodeStorage.Vertex> quad = ExampleSpatial.panelVertices();
                    float grown = point(opening.get(0)).distance(point(opening.get(1)));
                    assertTrue(grown >= 0.92f * 3.5f - 0.01f && grown < 3.49f, "Unfold: it grows in from 0.92 of its width, " + grown + " as it began");
                    assertEquals(3.5f, point(quad.get(0)).distance(point(quad.get(1))), 0.01f, "Size 100: 3.5 blocks wide");
                    assertEquals(2.5f, center(quad).length(), 0.01f, "Distance 100: 2.5 blocks from the camera");
                    assertEquals(255, quad.get(0).argb() >>> 24, "opaque once open");
                    assertTrue(MC.gameRenderer.mainCamera().position().distanceTo(eyes) > 1, "the camera is over the shoulder");
                    clickAt(slotOnPanel(quad, 1));
                    assertEquals(16, MC.player.containerMenu.getCarried().getCount(), "the pearls picked up where the panel shows them");
                    assertTrue(slots[0].isEmpty());
                    clickAt(slotOnPanel(quad, 1));
                    frame();
                    assertTrue(drawn(picture, "tooltip Ender Pearl"), "and their tooltip drawn in the picture, the mouse over them there");
                    MC.gameRenderer.render(MC.getDeltaTracker(), false);
                    assertTrue(drawn(MC.gameRenderer.gameRenderState().guiRenderState.elements(), "item " + slots[0]),
                            "without a level frame the chest drawn flat in the window");
                    ExampleScreens.mouseOver(0);
                    click();
                    assertEquals(16, MC.player.containerMenu.getCarried().getCount(), "and the pearls picked up where the window shows them");
                    closeAndSettle();
                    assertEquals(0, MC.gameRenderer.mainCamera().position().distanceTo(eyes), 1e-3, "the camera back at the eyes");
                }
                case "crosshair" -> {
                    SPATIAL.camera.set("First Person");
                    List<Integer> carried = new ArrayList<>();
                    for (boolean curved : new boolean[] {false, true}) {
                        SPATIAL.curved.setEnabled(curved);
                        MC.player.setYRot(0f);
                        MC.player.setXRot(0f);
                        slots[0] = new ItemStack(Items.ENDER_PEARL, 16);
                        openChest(slots);
                        // Steve turns with the mouse (0.15 degrees a pixel) to the first slot, where the panel (bent along its arc) shows it
                        Vector3f slot = slotOnPanel(ExampleSpatial.panelVertices(), curved ? 16 : 1);
                        double yaw = Math.toDegrees(Math.atan2(-slot.x, slot.z)), pitch = Math.toDegrees(Math.asin(-slot.y / slot.length()));
                        MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + yaw / 0.15,
                                MC.mouseHandler.ypos() + pitch / 0.15);
                        frame();
                        click();
                        carried.add(MC.player.containerMenu.getCarried().getCount());
                        // turned straight away, the slot lies behind the eye on the crosshair's line
                        MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 180 / 0.15, MC.mouseHandler.ypos() - 2 * pitch / 0.15);
                        frame();
                        click();
                        carried.add(MC.player.containerMenu.getCarried().getCount());
                        closeAndSettle();
                    }
                    SPATIAL.camera.set("Third Person");
                    SPATIAL.curved.setEnabled(false);
                    assertEquals(List.of(16, 16, 16, 16), carried,
                            "flat, then curved: the pearls picked up under the crosshair and kept on a click turned away from the panel");
                }
                case "blur" -> {
                    SPATIAL.blur.setEnabled(true);
                    openChest(slots);
                    int before = MC.gameRenderer.blurPasses();
                    frame();
                    SPATIAL.blur.setEnabled(false);
                    assertEquals(1, MC.gameRenderer.blurPasses() - before, "the world blur, not the chest's menu blur");
                    assertTrue(MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                            .anyMatch(submit -> submit.state() instanceof EntityRenderState state && state.id == MC.player.getId()),
                            "Steve drawn");
                    closeAndSettle();
                }
                case "hotbar" -> {
                    SPATIAL.hideHotbar.setEnabled(true);
                    MC.player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 0));
                    frame();
                    List<Object> window = MC.gameRenderer.gameRenderState().guiRenderState.elements();
                    boolean before = drawn(window, "sprite minecraft:hud/effect_background");
                    openChest(slots);
                    SPATIAL.hideHotbar.setEnabled(false);
                    MC.player.getActiveEffectsMap().clear();
                    assertTrue(before, "the effect drawn before the chest opens");
                    assertFalse(drawn(window, "sprite minecraft:hud/effect_background"), "the effect left out while the panel is up");
                    closeAndSettle();
                }
                default -> throw new IllegalArgumentException(job);
            }
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        /** Opens a chest of these slots, lets the spatial GUI take it over and play its open, and draws a frame; gives the panel as its open began. */
        private static List<SubmitNodeStorage.Vertex> openChest(ItemStack[] slots) throws InterruptedException {
            ChestMenu menu = new ChestMenu(5, MC.player.getInventory(), new Container() {
                public int getContainerSize() { return slots.length; }
                public ItemStack getItem(int slot) { return slots[slot]; }
                public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
            });
            MC.player.containerMenu = menu;
            MC.gui.setScreen(new AbstractContainerScreen<>(menu));
            // taken over at a tick, once the close of a panel left from before has played
            for (int tick = 0; tick < 20 && !SpatialGuiState.ownsScreen(MC.gui.screen()); tick++) {
                Thread.sleep(tick == 0 ? 0 : 50); // drawn at once after the tick that takes it over
                MC.tick();
            }
            assertTrue(SpatialGuiState.ownsScreen(MC.gui.screen()));
            frame();
            List<SubmitNodeStorage.Vertex> opening = ExampleSpatial.panelVertices();
            Thread.sleep(SPATIAL.openDurationMs());
            frame();
            return opening;
        }

        /** Closes the screen, ticks once its close has played and waits out the camera's glide back. */
        public static void closeAndSettle() throws InterruptedException {
            MC.gui.setScreen(null);
            MC.tick();
            Thread.sleep(SPATIAL.closeDurationMs() + 50);
            MC.tick();
            Thread.sleep((long) SPATIAL.cameraTransition.getCurrent() + 50);
            frame();
        }

        /** Where the panel of that many strips shows the middle of the chest's first slot, from the camera. */
        private static Vector3f slotOnPanel(List<SubmitNodeStorage.Vertex> quad, int strips) {
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) MC.gui.screen();
            HandledScreenAccessor image = (HandledScreenAccessor) screen;
            var slot = screen.getMenu().slots.get(0);
            float across = (image.getX() + slot.x + 8f) / screen.width * strips, up = 1f - (image.getY() + slot.y + 8f) / screen.height;
            int strip = (int) across;
            List<SubmitNodeStorage.Vertex> corners = quad.subList(strip * 4, strip * 4 + 4);
            Vector3f bottom = point(corners.get(0)).lerp(point(corners.get(1)), across - strip);
            Vector3f top = point(corners.get(3)).lerp(point(corners.get(2)), across - strip);
            return bottom.lerp(top, up);
        }

        /** Moves the mouse to where the last frame showed this point (from the camera) and clicks there. */
        private static void clickAt(Vector3f point) {
            CameraRenderState camera = MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
            Vector4f clip = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).transform(new Vector4f(point, 1f));
            double x = (clip.x / clip.w + 1) / 2 * MC.getWindow().getScreenWidth();
            double y = (1 - clip.y / clip.w) / 2 * MC.getWindow().getScreenHeight();
            MC.mouseHandler.onMove(MC.getWindow().handle(), x, y);
            click();
        }

        private static void click() {
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, 0), GLFW.GLFW_PRESS);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, 0), GLFW.GLFW_RELEASE);
        }

        /** Whether these GUI elements hold one that is what. */
        private static boolean drawn(List<Object> elements, String what) {
            return elements.stream().anyMatch(element -> ((GuiGraphicsExtractor.Element) element).what().equals(what));
        }

        private static Vector3f point(SubmitNodeStorage.Vertex vertex) {
            return new Vector3f(vertex.x(), vertex.y(), vertex.z());
        }

        private static Vector3f center(List<SubmitNodeStorage.Vertex> quad) {
            Vector3f center = new Vector3f();
            quad.forEach(vertex -> center.add(point(vertex).div(quad.size())));
            return center;
        }
    }
}
