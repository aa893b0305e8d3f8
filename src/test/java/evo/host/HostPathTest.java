package evo.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.example.ExampleHost;
import evo.render.Render3D;
import evo.systems.base.modules.impl.auction.AuctionOverlay;
import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.base.modules.impl.misc.AucHelperModule;
import evo.systems.base.modules.impl.misc.ReplayModule;
import evo.systems.base.modules.impl.misc.TotemCounterModule;
import evo.systems.base.modules.impl.misc.ZoomModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.pat.PatManager;
import evo.systems.replay.ReplayManager;
import evo.systems.storage.StorageScreen;

import java.util.Arrays;

import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The stand-in host's own frame, key, tick and packet paths reach the mod through its hooks. */
class HostPathTest {
    @Test
    void hostPathsReachTheMod() throws Throwable {
        Knot.main(new String[] {InHost.class.getName()});
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) throws Exception {
            RemotePlayer alex = ExampleHost.startInWorld();

            aFrameRunsTheLevelStagesAndTheFrameEndHooks();
            aHeldKeyPatsOnTheNextTick(alex);
            aHeldZoomKeyNarrowsTheView();
            aTickEndsAScreensCloseAnimation();
            aSentCommandReachesTheAuctionHelper();
            aReceivedTotemPopIsCounted(alex);
            theWeatherOverrideReachesTheRain();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static void press(int key, int action) {
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), action, new KeyEvent(key, 0, 0));
        }

        static void aFrameRunsTheLevelStagesAndTheFrameEndHooks() throws InterruptedException {
            ReplayModule.INSTANCE.setToggled(true);
            int frames = ReplayManager.getInstance().bufferedFrames();
            frame();
            assertEquals(MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix, Render3D.getLastProjMat()); // END_MAIN
            for (int i = 0; i < 100 && ReplayManager.getInstance().bufferedFrames() <= frames; i++, Thread.sleep(20)) { // encoded off-thread
                frame();
                MC.runTasks();
            }
            assertTrue(ReplayManager.getInstance().bufferedFrames() > frames); // GameRendererMixin at the frame's end
        }

        static void aHeldKeyPatsOnTheNextTick(RemotePlayer alex) {
            PatPatModule.INSTANCE.setToggled(true);
            press(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS);
            MC.tick();
            press(GLFW.GLFW_KEY_V, GLFW.GLFW_RELEASE);
            assertTrue(PatManager.getInstance().isPatted(alex.getId()));
            assertTrue(MC.connection.getConnection().sentPackets().stream().anyMatch(ServerboundSwingPacket.class::isInstance));
        }

        static void aHeldZoomKeyNarrowsTheView() throws InterruptedException {
            ZoomModule.INSTANCE.setToggled(false); // its key toggles it on
            ZoomModule.INSTANCE.mode.set("Hold");
            ZoomModule.INSTANCE.setKeyCode(GLFW.GLFW_KEY_C);
            float normal = MC.gameRenderer.mainCamera().calculateFov(0f);
            press(ZoomModule.INSTANCE.getKeyCode(), GLFW.GLFW_PRESS);
            float zoomed = normal;
            for (int i = 0; i < 40 && zoomed >= normal; i++, Thread.sleep(10)) zoomed = MC.gameRenderer.mainCamera().calculateFov(0f);
            press(ZoomModule.INSTANCE.getKeyCode(), GLFW.GLFW_RELEASE);
            assertTrue(zoomed < normal, zoomed + " < " + normal);
        }

        static void aTickEndsAScreensCloseAnimation() throws InterruptedException {
            StorageScreen screen = new StorageScreen();
            MC.gui.setScreen(screen);
            frame();
            press(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS);
            press(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_RELEASE);
            for (int i = 0; i < 100 && MC.gui.screen() == screen; i++, Thread.sleep(20)) {
                frame();
                MC.tick();
            }
            assertNull(MC.gui.screen());
        }

        static void aSentCommandReachesTheAuctionHelper() {
            AucHelperModule.INSTANCE.setToggled(true);
            ItemStack[] slots = new ItemStack[54]; // a six-row chest with an untold title: only a recent /ah makes it an auction page
            Arrays.fill(slots, ItemStack.EMPTY);
            MC.gui.setScreen(new AbstractContainerScreen<>(new ChestMenu(8, MC.player.getInventory(), new Container() {
                public int getContainerSize() { return slots.length; }
                public ItemStack getItem(int slot) { return slots[slot]; }
                public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
            })) {
                @Override public Component getTitle() { return Component.literal("Large Chest"); }
            });
            frame();
            assertFalse(AuctionOverlay.capturesTooltip());
            MC.connection.send(new ServerboundChatCommandPacket("ah"));
            frame();
            assertTrue(AuctionOverlay.capturesTooltip());
            MC.gui.setScreen(null);
        }

        static void aReceivedTotemPopIsCounted(RemotePlayer alex) {
            TotemCounterModule.INSTANCE.setToggled(true);
            MC.connection.getConnection().channelRead0(new ClientboundEntityEventPacket(alex.getId(), (byte) 35));
            assertEquals(1, TotemCounterModule.INSTANCE.getPops("Alex"));
        }

        static void theWeatherOverrideReachesTheRain() throws InterruptedException {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            tweaks.setToggled(true);
            tweaks.weatherMode.set("Rain");
            float rain = MC.level.getRainLevel(1f);
            for (int i = 0; i < 50 && MC.level.getRainLevel(1f) == rain; i++, Thread.sleep(20)) frame(); // the override eases in frame by frame
            assertTrue(MC.level.getRainLevel(1f) != rain);
        }
    }
}
