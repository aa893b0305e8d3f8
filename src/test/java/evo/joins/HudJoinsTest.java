package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import evo.example.ExampleHost;
import evo.screens.ThemeEditorTest;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.ChunkCacheModule;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.ThemeResolver;
import evo.systems.base.training.JumpResetAccuracy;
import evo.systems.photo.CameraController;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;
import evo.systems.social.SocialService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs of the mod's mixins on the stand-in host's HUD, chat screen, jump key, mouse look and packets, with the mixins applied. */
public class HudJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void theChatInputSlidesInWhenChatOpens() throws Throwable {
        host.run("chatInput");
    }

    @Test
    void interfaceElementsTakeThePlaceOfVanillaHudLayers() throws Throwable {
        host.run("vanillaLayers");
    }

    @Test
    void theLiquidGlassSettingsAreResolvedIntoTheThemeAndItsGlassDraw() throws Throwable {
        host.run("liquidGlass");
    }

    @Test
    void aJumpTheTickAfterAHitIsAPerfectReset() throws Throwable {
        host.run("jumpReset");
    }

    @Test
    void theMouseAimsTheCameraMountedOnATripod() throws Throwable {
        host.run("tripodAim");
    }

    @Test
    void chunkCacheKeepsAForgottenChunkWithinItsStorageRange() throws Throwable {
        host.run("chunkCache");
    }

    @Test
    void aFriendRequestIsAnsweredWhereItsButtonIsDrawnOnAScaledIsland() throws Throwable {
        host.run("scaledIslandPopup");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
            MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where Chunk Cache may run
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static List<GuiGraphicsExtractor.Element> elements() {
            return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e).toList();
        }

        private static MultiSelectSetting shownElements() {
            return (MultiSelectSetting) setting(InterfaceModule.INSTANCE, "Elements");
        }

        private static Object setting(Module module, String name) {
            return module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
        }

        private static void press(int key, int action) {
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), action, new KeyEvent(key, 0, 0));
        }

        private static void click(int button) {
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_PRESS);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_RELEASE);
        }

        public static void chatInput() {
            MC.gui.setScreen(new ChatScreen());
            frame(); // the first frames of the host and of a chat screen are slow
            NumberSetting duration = (NumberSetting) setting(BetterMinecraftModule.INSTANCE, "Chat Smoothness");
            duration.setCurrent(duration.getMax());
            BetterMinecraftModule.INSTANCE.setToggled(true);
            MC.gui.setScreen(new ChatScreen());
            MC.keyboardHandler.charTyped(MC.getWindow().handle(), new CharacterEvent('a'));
            frame();
            BetterMinecraftModule.INSTANCE.setToggled(false);
            duration.setCurrent(150f);
            MC.gui.setScreen(null);
            float offset = elements().stream().filter(e -> e.what().equals("text a")).findFirst().orElseThrow().pose().m21();
            assertTrue(offset > 1f, "slid by " + offset);
        }

        public static void vanillaLayers() {
            InterfaceModule.INSTANCE.setToggled(true);
            List<String> vanilla = vanillaLayersDrawn(false), replaced = vanillaLayersDrawn(true);
            InterfaceModule.INSTANCE.setToggled(false);
            assertEquals(List.of("sprite minecraft:hud/effect_background", "text Kills", "text Steve"), vanilla);
            assertEquals(List.of(), replaced);
        }

        /** Hunger on Steve, a sidebar objective and Tab held: what a frame draws of vanilla's layers, with Interface's Effects, Scoreboard and Tab List shown or not. */
        public static List<String> vanillaLayersDrawn(boolean shownByInterface) {
            MultiSelectSetting shown = shownElements();
            List<String> names = List.of("Effects", "Scoreboard", "Tab List");
            List<Boolean> before = names.stream().map(shown::isEnable).toList();
            names.forEach(name -> shown.getValueByName(name).setEnabled(shownByInterface));
            MC.player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 0));
            MC.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR,
                    new Objective(MC.level.getScoreboard(), Component.literal("Kills"), ObjectiveCriteria.RenderType.INTEGER, null));
            MC.connection.playerInfos.put(MC.player.getUUID(), new PlayerInfo(MC.player.getGameProfile()));
            press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
            frame();
            List<String> drawn = elements().stream().map(e -> e.what().replace("\uE000 ", "")) // the local player, an Evo user, has its icon
                    .filter(what -> what.contains("effect_background") || what.equals("text Kills") || what.equals("text Steve")).toList();
            press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE);
            MC.player.getActiveEffectsMap().clear();
            MC.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, null);
            MC.connection.playerInfos.clear();
            for (int i = 0; i < names.size(); i++) shown.getValueByName(names.get(i)).setEnabled(before.get(i));
            return drawn;
        }

        /** With Liquid Glass faded in over Interface's panels, Frost and Tint reach the theme resolver and the frost the HUD panel's glass draw is handed. */
        public static void liquidGlass() throws InterruptedException {
            NumberSetting frost = (NumberSetting) setting(InterfaceModule.INSTANCE, "Frost");
            NumberSetting tint = (NumberSetting) setting(InterfaceModule.INSTANCE, "Tint");
            float frostWas = frost.getCurrent(), tintWas = tint.getCurrent();
            InterfaceModule.INSTANCE.setToggled(true);
            ThemeEditorTest.glass().setEnabled(true);
            for (int i = 0; i < 40; i++, Thread.sleep(30)) frame(); // the glass fades in
            frost.setCurrent(0f);
            tint.setCurrent(0f);
            float plainFrost = ThemeResolver.current().frost(), plainTint = ThemeResolver.current().tint();
            float plainDrawn = ThemeEditorTest.hudPanel(InHost::frame).glass()[ThemeEditorTest.FROST];
            frost.setCurrent(0.3f);
            tint.setCurrent(-0.3f);
            float frosted = ThemeResolver.current().frost(), tinted = ThemeResolver.current().tint();
            float frostedDrawn = ThemeEditorTest.hudPanel(InHost::frame).glass()[ThemeEditorTest.FROST];
            frost.setCurrent(frostWas);
            tint.setCurrent(tintWas);
            ThemeEditorTest.glass().setEnabled(false);
            InterfaceModule.INSTANCE.setToggled(false);
            assertEquals(plainFrost + 0.3f, frosted, 1e-4f);
            assertEquals(plainTint - 0.3f, tinted, 1e-4f);
            assertTrue(frostedDrawn > plainDrawn, plainDrawn + " -> " + frostedDrawn);
        }

        public static void jumpReset() {
            JumpResetAccuracy accuracy = JumpResetAccuracy.INSTANCE;
            accuracy.reset();
            MC.connection.getConnection().channelRead0(new ClientboundDamageEventPacket(MC.player.getId()));
            press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_PRESS);
            MC.tick();
            press(GLFW.GLFW_KEY_SPACE, GLFW.GLFW_RELEASE);
            assertEquals(1, accuracy.sampleCount());
            assertFalse(accuracy.lastMissed());
            assertEquals(0, accuracy.lastOffset());
        }

        public static void tripodAim() {
            MC.level.setBlock(new BlockPos(0, 63, 1), Blocks.STONE.defaultBlockState(), 3);
            MC.player.snapTo(0.5, 64, 0.5, 0f, 60f);
            CameraModule.INSTANCE.setToggled(true);
            use(PhotoGear.TRIPOD); // set on the floor ahead
            MC.player.snapTo(0.5, 64, 0.5, 0f, 60f);
            use(PhotoGear.CAMERA); // mounted on the tripod in view
            boolean mounted = CameraController.getInstance().mounted() != null;
            MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
            float cameraYaw = mounted ? CameraController.getInstance().mounted().yaw() : Float.NaN, aimedYaw = MC.player.getYRot();
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT); // leaves the view
            MC.mouseHandler.onMove(MC.getWindow().handle(), MC.mouseHandler.xpos() + 100, MC.mouseHandler.ypos());
            float freeYaw = MC.player.getYRot();
            CameraModule.INSTANCE.setToggled(false);
            MC.player.snapTo(0.5, 64, 0.5, 0f, 0f);
            assertTrue(mounted);
            assertEquals(15f, cameraYaw, 1e-3f);
            assertEquals(0f, aimedYaw);
            assertEquals(15f, freeYaw, 1e-3f);
        }

        /** The photo gear taken into the hand and used (right click) on what is in view. */
        public static void use(PhotoGear gear) {
            MC.tick();
            MC.player.getInventory().setSelectedSlot(PhotoGearState.getInstance().slotOf(gear));
            MC.tick(); // finds what is in view
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        }

        public static void chunkCache() {
            boolean dropped = forgets(20);
            ChunkCacheModule.INSTANCE.setToggled(true);
            MC.tick(); // the module takes hold of its radius
            boolean kept = !forgets(20), beyond = forgets(ChunkCacheModule.INSTANCE.storageRange() + 1);
            ((ButtonSetting) setting(ChunkCacheModule.INSTANCE, "Release")).toggle();
            MC.tick(); // the cache is released, the module still on
            boolean released = !ChunkCacheModule.INSTANCE.isHolding();
            ChunkCacheModule.INSTANCE.setToggled(false);
            MC.tick();
            assertTrue(dropped);
            assertTrue(kept);
            assertTrue(beyond);
            assertTrue(released);
        }

        /** The island scaled to 1.5 in chat with a friend request under it: a click on the accept button as drawn answers the request. */
        public static void scaledIslandPopup() throws InterruptedException {
            InterfaceModule hud = InterfaceModule.INSTANCE;
            JsonObject was = hud.save(), scaled = hud.save();
            scaled.getAsJsonObject("HudElements").getAsJsonObject("Watermark").addProperty("scale", 1.5f);
            hud.load(scaled);
            hud.setToggled(true);
            MC.gui.setScreen(new ChatScreen());
            SocialService.pushPopup(new SocialService.Popup("Alex", 1, SocialService.PopupKind.REQUEST));
            for (int i = 0; i < 40; i++, Thread.sleep(20)) frame(); // the request slides in under the island
            float[] accept = ThemeEditorTest.drawn(InHost::frame).shapes("rectangle").stream()
                    .filter(shape -> shape.rgb() == 0x58C27D).findFirst().orElseThrow().bounds(); // the green accept button
            double scale = MC.getWindow().getGuiScale();
            MC.mouseHandler.onMove(MC.getWindow().handle(), (accept[0] + accept[2]) / 2 * scale, (accept[1] + accept[3]) / 2 * scale);
            click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            SocialService.Popup left = SocialService.peekPopup();
            SocialService.dismissPopup();
            MC.gui.setScreen(null);
            hud.load(was);
            hud.setToggled(false);
            assertNull(left);
        }

        /** Whether a chunk that many chunks east, holding a block, is gone once the server forgets it. */
        private static boolean forgets(int chunkX) {
            MC.level.setBlock(new BlockPos(chunkX * 16, 64, 0), Blocks.STONE.defaultBlockState(), 3);
            MC.connection.getConnection().channelRead0(new ClientboundForgetLevelChunkPacket(new ChunkPos(chunkX, 0)));
            return !MC.level.hasChunk(chunkX, 0);
        }
    }
}
