package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.example.ExampleHost;
import evo.systems.base.modules.hud.HudElement;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.misc.NoRenderModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.impl.render.AspectRatioModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.impl.render.FoodInfoModule;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.storage.StorageTracker;
import evo.systems.cosmetic.CosmeticManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs of the mod's mixins on steps of the stand-in host's own frame, window, ticks and screens, each through the host's method with the mixins applied. */
class FrameJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void theCustomSkyWithFullSkyPushesTheFrameFogOut() throws Throwable {
        host.run("customSkyFog");
    }

    @Test
    void noRenderLeavesOutTheFireOverTheViewOfABurningPlayer() throws Throwable {
        host.run("fireOverlay");
    }

    @Test
    void foodInfoDrawsOverTheHudFoodBar() throws Throwable {
        host.run("foodBar");
    }

    @Test
    void aNewChatLineSlidesAndFadesIn() throws Throwable {
        host.run("chatAnimation");
    }

    @Test
    void aWindowResizeReanchorsAHiddenHudElement() throws Throwable {
        host.run("windowResize");
    }

    @Test
    void theTimeLockSetsTheClockTheSkyReads() throws Throwable {
        host.run("timeLock");
    }

    @Test
    void smoothMorningEasesAJumpOfTheLevelClock() throws Throwable {
        host.run("smoothMorning");
    }

    @Test
    void forcedThunderReachesTheSky() throws Throwable {
        host.run("thunder");
    }

    @Test
    void aspectRatioStretchesTheLevelProjection() throws Throwable {
        host.run("aspectRatio");
    }

    @Test
    void swingAnimationSpeedShortensTheArmSwing() throws Throwable {
        host.run("swingDuration");
    }

    @Test
    void aContainerClosedWithEscapeIsKeptByTheStorageTracker() throws Throwable {
        host.run("storageOnClose");
    }

    @Test
    void aCosmeticCapeStaysOffTheElytraWings() throws Throwable {
        host.run("elytraUnderCosmeticCape");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static List<GuiGraphicsExtractor.Element> elements() {
            return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e).toList();
        }

        private static SkyRenderState sky() {
            return MC.gameRenderer.gameRenderState().levelRenderState.skyRenderState;
        }

        /** Frames until a value of them stops changing, as the modules' eased values do; gives it. */
        private static float settled(java.util.function.Supplier<Float> ofFrame) throws InterruptedException {
            float last = Float.NaN;
            for (int i = 0; i < 500; i++, Thread.sleep(20)) {
                frame();
                float value = ofFrame.get();
                if (i > 2 && Math.abs(value - last) < 1e-4f) break; // the first frames start the modules' clock
                last = value;
            }
            return last;
        }

        public static void customSkyFog() {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            frame();
            assertEquals(MC.options.getEffectiveRenderDistance() * 16, MC.gameRenderer.fogData().renderDistanceEnd);
            only(tweaks, "Sky");
            tweaks.setToggled(true);
            tweaks.skyFullSky.setEnabled(true);
            frame();
            tweaks.skyFullSky.setEnabled(false);
            tweaks.setToggled(false);
            only(tweaks, null);
            assertTrue(MC.gameRenderer.fogData().renderDistanceEnd > 1e8f, "fog end " + MC.gameRenderer.fogData().renderDistanceEnd);
        }

        public static void fireOverlay() {
            MC.player.setRemainingFireTicks(100);
            frame();
            boolean shown = fireDrawn();
            NoRenderModule.INSTANCE.setToggled(true);
            frame();
            NoRenderModule.INSTANCE.setToggled(false);
            MC.player.setRemainingFireTicks(0);
            assertTrue(shown);
            assertFalse(fireDrawn());
        }

        private static boolean fireDrawn() {
            return MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream().anyMatch(type -> type.toString().equals("fire_screen_effect"));
        }

        public static void foodBar() {
            MC.player.getFoodData().setFoodLevel(10);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.GLOW_BERRIES));
            FoodInfoModule.INSTANCE.setToggled(true);
            frame();
            FoodInfoModule.INSTANCE.setToggled(false);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            MC.player.getFoodData().setFoodLevel(20);
            assertTrue(elements().stream().anyMatch(e -> e.what().equals("sprite minecraft:hud/food_full")), elements().toString());
        }

        public static void chatAnimation() throws InterruptedException {
            BetterMinecraftModule.INSTANCE.setToggled(true);
            MC.gui.hud.getChat().addMessage(Component.literal("Hello"));
            Thread.sleep(10); // in the message's first millisecond its fade is 0 and the line isn't drawn
            frame();
            BetterMinecraftModule.INSTANCE.setToggled(false);
            GuiGraphicsExtractor.Element line = elements().stream().filter(e -> e.what().equals("text Hello")).findFirst().orElseThrow();
            assertTrue(line.pose().m21() > 1f, "slid by " + line.pose().m21());
            assertTrue(line.color() >>> 24 < 200, "alpha " + (line.color() >>> 24));
        }

        @SuppressWarnings("unchecked")
        public static void windowResize() throws ReflectiveOperationException {
            var field = InterfaceModule.class.getDeclaredField("elements");
            field.setAccessible(true);
            HudElement keybinds = ((List<HudElement>) field.get(InterfaceModule.INSTANCE)).stream()
                    .filter(element -> element.getName().equals("Keybinds")).findFirst().orElseThrow();
            InterfaceModule.INSTANCE.setToggled(true);
            MC.getWindow().onResize(MC.getWindow().handle(), 1280, 720);
            float small = keybinds.getX();
            MC.getWindow().onResize(MC.getWindow().handle(), 1920, 1080);
            InterfaceModule.INSTANCE.setToggled(false);
            assertTrue(keybinds.getX() > small, small + " -> " + keybinds.getX()); // anchored to the right
        }

        public static void timeLock() throws InterruptedException {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            MC.level.clockManager().setTotalTicks(0);
            settled(() -> sky().sunAngle);
            tweaks.smoothMorning.setEnabled(false);
            tweaks.setToggled(true);
            frame(); // the clock reads the locked hour at once
            tweaks.setToggled(false);
            tweaks.smoothMorning.setEnabled(true);
            assertEquals(tweaks.timeSetting.getCurrent() * 1000f, (sky().sunAngle / (2 * Math.PI) + 0.5) * 24000, 1);
        }

        public static void smoothMorning() throws InterruptedException {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            only(tweaks, "Fog"); // no time lock
            tweaks.setToggled(true);
            MC.level.clockManager().setTotalTicks(0);
            settled(() -> sky().sunAngle);
            MC.level.clockManager().setTotalTicks(6000);
            frame();
            float eased = sky().sunAngle;
            tweaks.setToggled(false);
            only(tweaks, null);
            MC.level.clockManager().setTotalTicks(0);
            assertTrue(eased < -3f, "the sun is still near midnight: " + eased); // 06:00 would be -pi/2
        }

        public static void swingDuration() {
            SwingAnimationModule swing = SwingAnimationModule.INSTANCE;
            ((NumberSetting) swing.getSettings().stream().filter(setting -> setting.getName().equals("Speed")).findFirst().orElseThrow()).setCurrent(2f);
            swing.setToggled(true);
            int fast = swingTicks();
            swing.setToggled(false);
            assertEquals(3, fast);
            assertEquals(6, swingTicks());
        }

        private static int swingTicks() {
            MC.player.swing(InteractionHand.MAIN_HAND);
            int ticks = 0;
            for (; MC.player.swinging && ticks < 20; ticks++) MC.tick();
            return ticks;
        }

        public static void storageOnClose() {
            MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where the tracker may run
            MC.tick();
            StorageTrackerModule.INSTANCE.setToggled(true);
            BlockPos pos = new BlockPos(2, 64, 2);
            MC.level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
            ChestBlockEntity chest = new ChestBlockEntity(pos);
            chest.setItem(0, new ItemStack(Items.NETHER_STAR));
            MC.level.blockEntities.put(pos.asLong(), chest);
            MC.gameMode.useItemOn(MC.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            ChestMenu menu = new ChestMenu(4, MC.player.getInventory(), chest);
            MC.player.containerMenu = menu;
            MC.gui.setScreen(new AbstractContainerScreen<>(menu));
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
            StorageTrackerModule.INSTANCE.setToggled(false);
            assertEquals(null, MC.gui.screen());
            assertEquals(List.of(pos), StorageTracker.INSTANCE.findPositions(MC.level.dimension().identifier(), Items.NETHER_STAR));
        }

        private static float projectionScale() {
            frame();
            return MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix.m00();
        }

        public static void elytraUnderCosmeticCape() {
            RemotePlayer alex = new RemotePlayer(MC.level, new GameProfile(UUID.randomUUID(), "Alex"));
            alex.snapTo(0.5, 64, 3.5, 180f, 0f);
            MC.level.addEntity(alex);
            alex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            CosmeticsModule.INSTANCE.setToggled(true);
            CosmeticManager.getInstance().setCape("Alex", Identifier.fromNamespaceAndPath("evolution", "cape/example"));
            frame();
            boolean caped = alex.getSkin().cape() != null;
            CosmeticManager.getInstance().setCape("Alex", null);
            CosmeticsModule.INSTANCE.setToggled(false);
            MC.level.players().remove(alex);
            assertTrue(caped);
            assertEquals(List.of(Identifier.withDefaultNamespace("textures/entity/equipment/wings/elytra.png")),
                    MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                            .filter(submit -> submit.state() instanceof EntityRenderState state && state.id == alex.getId())
                            .filter(submit -> submit.renderType().toString().equals("armor_cutout_no_cull"))
                            .map(submit -> submit.renderType().setup().textures().get("Sampler0")).toList());
        }

        /** Selects only this one of WorldTweaks' aspects, or all of them again for null. */
        private static void only(WorldTweaksModule tweaks, String aspect) {
            tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(aspect == null || value.getName().equals(aspect)));
        }

        public static void thunder() throws InterruptedException {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            String mode = tweaks.weatherMode.get();
            only(tweaks, "Weather");
            tweaks.setToggled(true);
            tweaks.weatherMode.set("Thunder");
            float thunder = settled(() -> sky().thunderLevel);
            tweaks.weatherMode.set(mode);
            tweaks.setToggled(false);
            only(tweaks, null);
            assertEquals(tweaks.weatherStrength.getCurrent(), thunder, 0.01f);
        }

        public static void aspectRatio() throws InterruptedException {
            float natural = projectionScale();
            float expected = natural * 16f / 9f / (4f / 3f); // a 16:9 window at 4:3
            AspectRatioModule.INSTANCE.setToggled(true);
            for (int i = 0; i < 150 && Math.abs(projectionScale() - expected) > 0.001f; i++) Thread.sleep(20); // the stretch eases in
            AspectRatioModule.INSTANCE.setToggled(false);
            assertEquals(expected, MC.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.projectionMatrix.m00(), 0.001f);
        }
    }
}
