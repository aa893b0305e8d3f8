package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import evo.example.ExampleHost;
import evo.example.ExampleInput;
import evo.systems.base.modules.impl.cosmetics.GraffitiModule;
import evo.systems.base.modules.impl.misc.AutoSprintModule;
import evo.systems.base.modules.impl.misc.NoRenderModule;
import evo.systems.base.modules.impl.misc.TotemSoundModule;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.graffiti.GraffitiStore;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The input, packet, HUD and chat joins, the configs page, the graffiti erase and a failed save, each through the stand-in host's own methods. */
class InputJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void theSprintKeyIsHeldWhileAutoSprintIsOn() throws Throwable {
        host.run("autoSprint");
    }

    @Test
    void thePressedReissueButtonShowsItsCooldown() throws Throwable {
        host.run("reissueOverlay");
    }

    @Test
    void noRenderHidesTheNauseaOverlayAndTheBossBars() throws Throwable {
        host.run("noRender");
    }

    @Test
    void aTotemPopPlaysTheChosenSoundInPlaceOfTheVanillaOne() throws Throwable {
        host.run("totemSound");
    }

    @Test
    void theChatScreenListsTheCompletionsOfTheDotCommands() throws Throwable {
        host.run("commandSuggestions");
    }

    @Test
    void aConfigIsCreatedAndDeletedFromTheConfigsPage() throws Throwable {
        host.run("configsPage");
    }

    @Test
    void aReleaseAfterAnEraseSpraysNothing() throws Throwable {
        host.run("graffitiErase");
    }

    @Test
    void aSaveThatCannotBeWrittenIsReportedAsFailed() throws Throwable {
        host.run("failedSave");
    }

    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        /** One frame; what its GUI drew. */
        private static List<String> frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream()
                    .map(element -> ((GuiGraphicsExtractor.Element) element).what()).toList();
        }

        private static void press(int key, int action) {
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), action, new KeyEvent(key, 0, 0));
        }

        private static void chat(String line) {
            ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
        }

        public static void autoSprint() {
            AutoSprintModule.INSTANCE.setToggled(false);
            press(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS);
            MC.tick();
            assertFalse(MC.player.isSprinting());
            AutoSprintModule.INSTANCE.setToggled(true);
            MC.tick();
            press(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE);
            assertTrue(MC.player.isSprinting());
            MC.tick();
        }

        /** GPU draws of one frame. */
        private static long framedDraws() {
            long draws = RenderPass.allDraws();
            frame();
            return RenderPass.allDraws() - draws;
        }

        /** Once the module presses the reissue button of a lot page, the HUD pass draws its cooldown over the button. */
        public static void reissueOverlay() throws InterruptedException {
            ExampleInput.openLotPage();
            long idle = framedDraws();
            Thread.sleep(650); // the page has settled, so the next tick presses the button
            MC.tick();
            assertTrue(MC.connection.getConnection().sentPackets().getLast() instanceof ServerboundContainerClickPacket);
            assertTrue(framedDraws() > idle);
            MC.gui.setScreen(null);
        }

        public static void noRender() {
            MC.player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200, 0));
            MC.connection.getConnection().channelRead0(new ClientboundBossEventPacket(UUID.randomUUID(), Component.literal("Wither"), 0.5f));
            ((MultiSelectSetting) NoRenderModule.INSTANCE.getSettings().getFirst()).getValueByName("Boss bar").setEnabled(true);
            NoRenderModule.INSTANCE.setToggled(false);
            List<String> shown = frame();
            assertTrue(shown.contains("text Wither") && shown.stream().anyMatch(what -> what.contains("nausea")), shown.toString());
            NoRenderModule.INSTANCE.setToggled(true);
            List<String> hidden = frame();
            assertFalse(hidden.contains("text Wither") || hidden.stream().anyMatch(what -> what.contains("nausea")), hidden.toString());
            MC.player.getActiveEffectsMap().clear();
        }

        /** The sounds that a totem pop of the player, reported by the server, plays. */
        private static List<String> totemPop() {
            List<SoundInstance> playing = MC.getSoundManager().playing();
            int before = playing.size();
            MC.connection.getConnection().channelRead0(new ClientboundEntityEventPacket(MC.player.getId(), (byte) 35));
            return playing.subList(before, playing.size()).stream().map(sound -> sound.getLocation().getPath()).toList();
        }

        public static void totemSound() {
            TotemSoundModule.INSTANCE.setToggled(false);
            assertEquals(List.of("item.totem.use"), totemPop());
            TotemSoundModule.INSTANCE.setToggled(true);
            assertEquals(List.of("sfx.whistle"), totemPop());
        }

        /** The texts the chat screen lists above its box once the text is typed into it. */
        private static List<String> suggested(String text) {
            MC.gui.setScreen(new ChatScreen());
            text.chars().forEach(c -> MC.keyboardHandler.charTyped(MC.getWindow().handle(), new CharacterEvent(c)));
            List<String> drawn = frame();
            MC.gui.setScreen(null);
            return drawn.stream().filter(what -> what.startsWith("text ") && !what.equals("text " + text)).map(what -> what.substring(5)).toList();
        }

        public static void commandSuggestions() {
            chat(".friend add Alex");
            assertEquals(List.of("watch", "waypoint"), suggested(".wa"));
            assertEquals(List.of("Alex"), suggested(".friend remove "));
            assertEquals(List.of(), suggested("wa"));
        }

        /** A config named on the new-config card is created by its Create button, then deleted from its own card. */
        public static void configsPage() throws InterruptedException {
            assertEquals(List.of(true, true), ExampleInput.configsPage());
        }

        public static void graffitiErase() {
            for (int y = 64; y <= 66; y++) MC.level.setBlock(new BlockPos(-2, y, 1), Blocks.OAK_PLANKS.defaultBlockState(), 3); // a wall to the west
            MC.player.snapTo(0.5, 64, 1.5, 90f, 0f);
            GraffitiModule.INSTANCE.setToggled(true);
            GraffitiModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals("Cooldown"))
                    .forEach(setting -> ((NumberSetting) setting).setCurrent(0f));
            GraffitiStore store = GraffitiStore.getInstance();
            store.openWorld(GraffitiStore.currentWorldKey());
            String dimension = MC.level.dimension().identifier().toString();
            BlockPos wall = new BlockPos(-2, 65, 1);
            press(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS);
            frame(); // the aim finds the wall
            press(GLFW.GLFW_KEY_G, GLFW.GLFW_RELEASE);
            assertNotNull(store.at(dimension, wall, Direction.EAST));
            press(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS);
            frame(); // and the tag on it
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(1, 0), GLFW.GLFW_PRESS);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(1, 0), GLFW.GLFW_RELEASE);
            frame();
            press(GLFW.GLFW_KEY_G, GLFW.GLFW_RELEASE);
            assertNull(store.at(dimension, wall, Direction.EAST));
        }

        public static void failedSave() {
            chat(".config save \"sub/dir\"");
            String answer = MC.gui.hud.getChat().messages.getLast().getString();
            assertTrue(answer.contains("Could not save config sub/dir"), answer);
        }
    }
}
