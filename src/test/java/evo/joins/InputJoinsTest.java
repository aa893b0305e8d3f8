package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.Evolution;
import evo.EvolutionClient;
import evo.render.BoundsCache;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.Category;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.cards.CardBase;
import evo.util.time.FrameClock;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The input, packet, HUD and chat joins and the three mends, each through the stand-in host's own methods. */
class InputJoinsTest {
    private static ClassLoader host;

    @BeforeAll
    static void start() throws Throwable {
        Knot.main(new String[] {InHost.class.getName()});
        host = Thread.currentThread().getContextClassLoader();
    }

    /** Runs one check of InHost inside the launcher, where the mixins of evolution.mixins.json are applied. */
    private static void check(String name) throws Throwable {
        try {
            Class.forName(InHost.class.getName(), true, host).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    void aConfigIsCreatedAndDeletedFromTheConfigsPage() throws Throwable {
        check("configsPage");
    }

    @Test
    void aSaveThatCannotBeWrittenIsReportedAsFailed() throws Throwable {
        check("failedSave");
    }

    @Test
    void theChatScreenListsTheCompletionsOfTheDotCommands() throws Throwable {
        check("commandSuggestions");
    }

    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            System.setProperty("org.lwjgl.util.NoChecks", "true");
            new EvolutionClient().onInitializeClient();
            MC.level = new ClientLevel();
            MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Steve"));
            MC.level.addEntity(MC.player);
            MC.connection = new ClientPacketListener();
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(MC.connection, null, MC);
        }

        private static void frames(ClickGuiScreen gui, int count) throws InterruptedException {
            for (int i = 0; i < count; i++, Thread.sleep(40)) {
                FrameClock.advance();
                gui.extractRenderState(null, 0, 0, 0f);
                gui.renderDeferred();
            }
        }

        private static void click(ClickGuiScreen gui, double x, double y) {
            gui.mouseClicked(x, y, 0);
            gui.mouseReleased(x, y, 0);
        }

        /** A config named on the new-config card is created by its Create button, then deleted from its own card. */
        public static void configsPage() throws InterruptedException {
            ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
            MC.gui.setScreen(gui);
            gui.selectCategory(Category.CONFIGS);
            frames(gui, 25); // the cards slide in
            ClickGuiLayout layout = gui.getLayout();
            float x = layout.getContentX(), y = layout.getContentY(), header = CardBase.cardHeaderHeight();
            File file = new File(ConfigManager.DIRECTORY, "ladder_pvp.evolution");
            click(gui, x + 20, y + header + 10); // the name field
            "ladder_pvp".chars().forEach(c -> gui.charTyped((char) c, 0));
            click(gui, x + layout.moduleWidth(gui.getColumns()) - 35, y + header + 10); // Create
            assertTrue(file.isFile());

            BoundsCache search = gui.getHeaderPanel().searchBarBounds;
            click(gui, search.x() + search.width() / 2, search.y() + search.height() / 2);
            "ladder".chars().forEach(c -> gui.charTyped((char) c, 0)); // leaves its card alone in the grid
            frames(gui, 25);
            click(gui, x + 10, y + 5); // its header lists Load, Save and Delete
            frames(gui, 25);
            for (float rowY = y + 150; rowY > y + header && file.isFile(); rowY -= 4) click(gui, x + 40, rowY); // up to its last row, Delete
            assertFalse(file.isFile());
        }

        private static void chat(String line) {
            ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
        }

        private static String lastChatLine() {
            return MC.gui.hud.getChat().messages.getLast().getString();
        }

        public static void failedSave() {
            chat(".config save \"sub/dir\"");
            assertTrue(lastChatLine().contains("Could not save config sub/dir"), lastChatLine());
        }

        /** The texts the chat screen draws above its box once the text is typed into it. */
        private static List<String> suggested(String text) {
            MC.gui.setScreen(new ChatScreen());
            text.chars().forEach(c -> MC.keyboardHandler.charTyped(0L, new CharacterEvent(c)));
            GuiRenderState state = new GuiRenderState();
            MC.gui.screen().extractRenderState(new GuiGraphicsExtractor(MC, state, 0, 0), 0, 0, 0f);
            MC.gui.setScreen(null);
            return state.elements().stream().map(element -> ((GuiGraphicsExtractor.Element) element).what())
                    .filter(what -> what.startsWith("text ") && !what.equals("text " + text)).map(what -> what.substring(5)).toList();
        }

        public static void commandSuggestions() {
            chat(".friend add Alex");
            assertEquals(List.of("watch", "waypoint"), suggested(".wa"));
            assertEquals(List.of("Alex"), suggested(".friend remove "));
            assertEquals(List.of(), suggested("wa"));
        }
    }
}
