package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.example.ExampleHost;
import evo.systems.base.modules.impl.misc.ItemScrollerModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.impl.render.FoodInfoModule;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The container screen's slot drawing, tooltip and scrolls reach the item swap, slot glow, food tooltip and ItemScroller;
 * the frame's screen drawing reaches the spatial GUI.
 */
class ContainerScreenJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void movedStackFliesFromItsSlot() throws Throwable {
        host.run("job", "swap");
    }

    @Test
    void trackedItemGlowsInItsSlot() throws Throwable {
        host.run("job", "glow");
    }

    @Test
    void foodTooltipShowsFoodValues() throws Throwable {
        host.run("job", "food");
    }

    @Test
    void scrollOverAStackMovesOneItem() throws Throwable {
        host.run("job", "scroll");
    }

    @Test
    void storageScalesOpenAndClosesAfterItsShrink() throws Throwable {
        host.run("job", "scale");
    }

    /** Loaded by the launcher: starts the mod, then each job opens a chest screen and drives it. */
    public static final class InHost {
        private static final Minecraft mc = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        public static void job(String job) throws InterruptedException {
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Steve"));
            ItemStack[] slots = new ItemStack[27];
            Arrays.fill(slots, ItemStack.EMPTY);
            slots[0] = new ItemStack(Items.ENDER_PEARL, 16);
            slots[1] = new ItemStack(Items.GLOW_BERRIES, 3);
            Container chest = new Container() {
                public int getContainerSize() { return slots.length; }
                public ItemStack getItem(int slot) { return slots[slot]; }
                public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
            };
            ChestMenu menu = new ChestMenu(5, mc.player.getInventory(), chest);
            mc.player.containerMenu = menu;
            AbstractContainerScreen<?> screen = new AbstractContainerScreen<>(menu);
            mc.gui.setScreen(screen);
            switch (job) {
                case "swap" -> {
                    int topPos = (screen.height - 166) / 2;
                    assertEquals(topPos, pearlPoseY(screen), 1e-3, "drawn in its new slot");
                    BetterMinecraftModule.INSTANCE.setToggled(true);
                    float flying = pearlPoseY(screen);
                    BetterMinecraftModule.INSTANCE.setToggled(false);
                    assertTrue(flying > topPos, "drawn on its flight from the old slot, not in its new slot");
                }
                case "glow" -> {
                    assertFalse(frame(screen, 0, 0).contains("blit evolution:textures/gui/storage_glow.png"));
                    onServer("HolyWorld", "play.holyworld.test"); // where the storage tracker may run
                    StorageTrackerModule.INSTANCE.setToggled(true);
                    StorageTrackerModule.INSTANCE.setHighlightItem(Items.ENDER_PEARL);
                    assertTrue(frame(screen, 0, 0).contains("blit evolution:textures/gui/storage_glow.png"));
                    StorageTrackerModule.INSTANCE.setToggled(false);
                }
                case "food" -> {
                    // The mouse over the berries' slot: 18 right of the first slot at 8, 18 in the image.
                    int x = (screen.width - 176) / 2 + 28, y = (screen.height - 166) / 2 + 20;
                    assertFalse(frame(screen, x, y).contains("tooltip Hunger +2    Saturation +0.4"));
                    FoodInfoModule.INSTANCE.setToggled(true);
                    assertTrue(frame(screen, x, y).contains("tooltip Hunger +2    Saturation +0.4"));
                    FoodInfoModule.INSTANCE.setToggled(false);
                }
                case "scroll" -> {
                    double x = (screen.width - 176) / 2.0 + 10, y = (screen.height - 166) / 2.0 + 20;
                    assertFalse(screen.mouseScrolled(x, y, 0, 1));
                    onServer("AstrumMC", "play.astrummc.test"); // where ItemScroller may run
                    ItemScrollerModule.INSTANCE.setToggled(true);
                    assertTrue(screen.mouseScrolled(x, y, 0, 1));
                    mc.tick();
                    ItemScrollerModule.INSTANCE.setToggled(false);
                    assertEquals(15, chest.getItem(0).getCount());
                }
                case "scale" -> {
                    BetterMinecraftModule.INSTANCE.setToggled(true);
                    mc.gui.setScreen(screen); // opened again, with the storage animation on
                    frame(screen, 0, 0);
                    float opening = itemScale();
                    mc.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
                    boolean heldOpen = mc.gui.screen() == screen;
                    for (int tick = 0; tick < 20 && mc.gui.screen() != null; tick++) {
                        Thread.sleep(50);
                        mc.tick();
                    }
                    BetterMinecraftModule.INSTANCE.setToggled(false);
                    assertTrue(opening < 1f, "drawn scaled as it opens");
                    assertTrue(heldOpen, "held open while it shrinks");
                    assertNull(mc.gui.screen(), "closed at a tick once its shrink has played");
                }
                default -> throw new IllegalArgumentException(job);
            }
        }

        /** Joins the server; the next tick lets the modules restricted to it run. */
        private static void onServer(String name, String ip) {
            mc.currentServer = new ServerData(name, ip, ServerData.Type.OTHER);
            mc.tick();
        }

        /** The scale the last frame drew the first item at. */
        private static float itemScale() {
            return mc.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e)
                    .filter(e -> e.what().startsWith("item ")).findFirst().orElseThrow().pose().m00();
        }

        /** The descriptions of what one frame of the screen submits with the mouse at x, y. */
        private static List<String> frame(AbstractContainerScreen<?> screen, int x, int y) {
            var state = mc.gameRenderer.gameRenderState().guiRenderState;
            state.reset();
            screen.extractRenderState(new GuiGraphicsExtractor(mc, state, x, y), x, y, 0);
            return state.elements().stream().map(e -> ((GuiGraphicsExtractor.Element) e).what()).toList();
        }

        /** Draws a frame, shift-moves the chest's pearls into the player's inventory, gives the pearls' pose in the next frame and moves them back. */
        private static float pearlPoseY(AbstractContainerScreen<?> screen) {
            frame(screen, 0, 0);
            mc.gameMode.handleContainerInput(5, 0, 0, ContainerInput.QUICK_MOVE, mc.player);
            var state = mc.gameRenderer.gameRenderState().guiRenderState;
            frame(screen, 0, 0);
            float y = state.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e)
                    .filter(e -> e.what().equals("item 16 minecraft:ender_pearl")).findFirst().orElseThrow().pose().m21();
            mc.gameMode.handleContainerInput(5, 27, 0, ContainerInput.QUICK_MOVE, mc.player);
            return y;
        }
    }
}
