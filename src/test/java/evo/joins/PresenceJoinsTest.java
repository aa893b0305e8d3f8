package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.example.ExampleHost;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.cosmetic.NameTagCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** PatPat, GuiPresence, nametag cosmetics and the ViewModel editor joined to the host's renderers, seen in its frames. */
class PresenceJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void aPattedPlayerLosesHisNameTagAndIsSquashed() throws Throwable {
        host.run("pat");
    }

    @Test
    void aPlayerSharingAVideoIsPosedAndHoldsNoItems() throws Throwable {
        host.run("guiPresence");
    }

    @Test
    void namesWearTheirNametagColoursAndTheEvoIconInTheListAndOverHeads() throws Throwable {
        host.run("nameTagCosmetic");
    }

    @Test
    void theViewModelEditorDrawsTheHandsIntoItsMaskAndReadsItBack() throws Throwable {
        host.run("viewModelEditor");
    }

    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static RemotePlayer alex;

        public static void main(String[] args) {
            alex = ExampleHost.startInWorld();
            MC.level.players.remove(MC.player);
            MC.level.addEntity(MC.player); // drawn last, so the shared player model keeps his pose after a frame
            for (var player : List.of(MC.player, alex)) MC.connection.playerInfos.put(player.getUUID(), new PlayerInfo(player.getGameProfile()));
            frame();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static void key(int key, int action) {
            MC.keyboardHandler.keyPress(MC.getWindow().handle(), action, new KeyEvent(key, 0, 0));
        }

        private static Component alexNameTag() {
            return MC.gameRenderer.getSubmitNodeStorage().nameTagSubmits().stream().filter(name -> name.getString().endsWith("Alex")).findFirst()
                    .orElse(null);
        }

        private static float alexHeight() {
            return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                    .filter(s -> s.state() instanceof EntityRenderState state && state.id == alex.getId()).findFirst().orElseThrow().pose().pose().m11();
        }

        public static void pat() throws InterruptedException {
            PatPatModule.INSTANCE.setToggled(true);
            ((NumberSetting) PatPatModule.INSTANCE.getSettings().stream().filter(s -> s.getName().equals("Duration")).findFirst().orElseThrow())
                    .setCurrent(0.9f);
            key(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS);
            MC.tick();
            key(GLFW.GLFW_KEY_V, GLFW.GLFW_RELEASE);
            Thread.sleep(250); // the squash is deepest about 0.26 s into a 0.9 s pat
            frame();
            Component tag = alexNameTag();
            float height = alexHeight();
            PatPatModule.INSTANCE.setToggled(false);
            frame();
            assertNull(tag);
            assertTrue(height < 0.9f, "height " + height);
            assertNotNull(alexNameTag());
            assertEquals(1f, alexHeight());
        }

        public static void guiPresence() throws Exception {
            Path bin = Files.createDirectories(Evolution.DIRECTORY.toPath().resolve("bin")); // the video URL resolver's stand-in
            Files.copy(Path.of("stubs/bin/yt-dlp"), bin.resolve("yt-dlp_linux"), StandardCopyOption.REPLACE_EXISTING);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.IRON_SWORD));
            MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            GuiPresenceModule.INSTANCE.setToggled(true);
            MC.connection.sendChat(".watch https://youtu.be/aBcDeFgHiJk");
            frame();
            PlayerModel model = MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).getModel();
            float arm = model.rightArm.xRot;
            int items = MC.gameRenderer.getSubmitNodeStorage().itemSubmits().size();
            MC.connection.sendChat(".watch stop");
            frame();
            GuiPresenceModule.INSTANCE.setToggled(false);
            MC.options.setCameraType(CameraType.FIRST_PERSON);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            assertEquals(-1.108f, arm, 0.001f); // lifted toward the window, aimed at its fixed watch point
            assertEquals(0, items);
            assertEquals(0f, model.rightArm.xRot);
            assertEquals(1, MC.gameRenderer.getSubmitNodeStorage().itemSubmits().size());
        }

        public static void nameTagCosmetic() {
            CosmeticsModule.INSTANCE.setToggled(true);
            NameTagCatalog.applyKey("Alex", "gold");
            long from = System.currentTimeMillis();
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS);
            frame();
            key(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE);
            List<String> drawn = MC.gameRenderer.gameRenderState().guiRenderState.elements().stream()
                    .map(e -> ((GuiGraphicsExtractor.Element) e).what()).toList();
            Integer overHead = firstColour(alexNameTag());
            Integer listed = firstColour(MC.gui.hud.getTabList().getNameForDisplay(MC.connection.getPlayerInfo(alex.getUUID()))); // the list's name
            long to = System.currentTimeMillis();
            NameTagCatalog.applyKey("Alex", null);
            CosmeticsModule.INSTANCE.setToggled(false);
            assertTrue(drawn.containsAll(List.of("text \uE000 Steve", "text Alex")), drawn.toString()); // Steve, the local player, uses Evo
            Set<Integer> gold = LongStream.rangeClosed(from, to).mapToObj(time -> NameTagCatalog.byKey("gold").rgb(0f, time)).collect(Collectors.toSet());
            assertTrue(gold.contains(overHead), "over his head: " + overHead);
            assertTrue(gold.contains(listed), "in the player list: " + listed);
        }

        /** The colour of the name's first glyph, the "A" of Alex. */
        private static Integer firstColour(Component name) {
            return name.visit((style, part) -> part.startsWith("A") ? Optional.ofNullable(style.getColor()).map(TextColor::getValue) : Optional.empty(),
                    Style.EMPTY).orElse(null);
        }

        public static void viewModelEditor() {
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.DIAMOND_SWORD));
            ViewModelModule.INSTANCE.setToggled(true);
            MC.gui.setScreen(new ChatScreen());
            long outlines = RenderPass.draws("outline"), grids = RenderPass.draws("evo_viewmodel_editor");
            frame();
            List<Integer> colours = MC.gameRenderer.getSubmitNodeStorage().itemOutlines().stream().map(o -> o.color()).toList();
            MC.gui.setScreen(null);
            ViewModelModule.INSTANCE.setToggled(false);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            assertEquals(List.of(0xFFFF0000), colours); // the main hand's mask colour
            assertEquals(1, RenderPass.draws("outline") - outlines); // drawn into the mask
            assertEquals(1, RenderPass.draws("evo_viewmodel_editor") - grids); // the grid pass, whose copy is read back at once
        }
    }
}
