package evo.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.example.ExampleHost;
import evo.example.ExampleJobs;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.log.LogCategory;
import evo.systems.base.log.LogLevel;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.systems.base.modules.impl.render.CustomHandModule;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.systems.base.training.DummyPlayerManager;
import evo.systems.client.screens.menu.games.MiniGamesScreen;
import evo.systems.media.watch.WatchTogetherService;
import evo.systems.minigame.GameKind;
import evo.systems.minigame.MiniGameService;
import evo.systems.schematic.SchematicManager;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.media.YandexOAuthServer;
import standin.social.ReportServer;

/** Each chat command that CommandManager registers, typed as a chat line in a joined world. */
class CommandsTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void joinWorld() {
        ExampleHost.startInWorld();
    }

    private static void send(String line) {
        assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line), line);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++, Thread.sleep(25)) MC.runTasks();
    }

    @Test
    void configSavesAndLoadsByNameAndAnUnknownNameIsRefused() {
        CustomHandModule hand = CustomHandModule.INSTANCE;
        hand.speed.setCurrent(2.5f);
        send(".config save typed");
        assertTrue(Evolution.getInstance().getConfigManager().findConfig("typed").isFile());
        hand.speed.setCurrent(0.5f);
        send(".config load typed");
        assertEquals(2.5f, hand.speed.getCurrent());
        send(".config load absent");
        assertTrue(MC.gui.hud.getChat().messages.stream().anyMatch(line -> line.getString().contains("Config absent doesn't exist.")));
    }

    @Test
    void deathFxAndFakePlayerPutTheirDummiesInTheLevel() {
        send(".deathfx spawn");
        Player bot = MC.level.players().stream().filter(p -> p.getGameProfile().name().equals("DeadBot")).findFirst().orElseThrow();
        send(".deathfx kill");
        assertEquals(0f, bot.getHealth());

        send(".fakeplayer");
        Player fake = DummyPlayerManager.getInstance().getFake();
        assertTrue(MC.level.players().contains(fake));
        send(".fakeplayer remove");
        assertNull(DummyPlayerManager.getInstance().getFake());
        assertTrue(fake.isRemoved());
    }

    @Test
    void reportReachesTheReportService() throws Exception {
        try (ReportServer server = ReportServer.start()) {
            System.setProperty("evo.reports.url", server.url());
            send(".report the waypoint beam flickers");
            await(() -> !server.reports().isEmpty());
            assertEquals("the waypoint beam flickers", server.reports().getFirst().get("text").getAsString());
        }
    }

    @Test
    void logSetsACategoryLevelAndDumpsDiagnostics() {
        send(".log render=debug");
        assertTrue(LogCategory.RENDER.logsToConsole(LogLevel.DEBUG));
        send(".log dump");
        assertEquals(1, new File(Evolution.DIRECTORY, "diagnostics").list().length);
    }

    @Test
    void waypointIsAddedAtThePlayerAndRemoved() {
        WaypointStore store = WaypointStore.getInstance();
        send(".waypoint add home");
        Waypoint home = store.findByName("home");
        assertEquals(MC.player.blockPosition(), new BlockPos(home.x(), home.y(), home.z()));
        send(".waypoint remove home");
        assertNull(store.findByName("home"));
    }

    @Test
    void schematicLoadsFromItsFolderAndIsPlaced() throws Exception {
        ExampleJobs.writeSponge("cube.schem", "minecraft:stone");
        send(".schem load cube.schem");
        await(() -> SchematicManager.INSTANCE.getData() != null);
        assertEquals(1, SchematicManager.INSTANCE.getData().getBlockCount());
        send(".schem place 5 70 -5");
        assertEquals(new BlockPos(5, 70, -5), SchematicManager.INSTANCE.getPlacement().getOrigin());
    }

    @Test
    void showcaseStartsTheChosenShotAndStops() {
        send(".showcase spiral 10");
        assertTrue(ShowcaseModule.INSTANCE.isEnabled());
        JsonObject settings = ShowcaseModule.INSTANCE.save().getAsJsonObject("Settings");
        assertEquals("Spiral", settings.get("Shot").getAsString());
        assertEquals(10f, settings.get("Duration").getAsFloat());
        send(".showcase stop");
        assertFalse(ShowcaseModule.INSTANCE.isEnabled());
    }

    @Test
    void watchPlaysOnlyWithGuiPresenceOnAndStops() throws Exception {
        // The video URL resolver's stand-in, installed where the mod looks for it.
        Path bin = Files.createDirectories(Evolution.DIRECTORY.toPath().resolve("bin"));
        Files.copy(Path.of("stubs/bin/yt-dlp"), bin.resolve("yt-dlp_linux"), StandardCopyOption.REPLACE_EXISTING);
        GuiPresenceModule.INSTANCE.setToggled(false);
        send(".watch https://youtu.be/aBcDeFgHiJk");
        assertNull(WatchTogetherService.overlayPlayer());
        GuiPresenceModule.INSTANCE.setToggled(true);
        send(".watch https://youtu.be/aBcDeFgHiJk");
        assertEquals("aBcDeFgHiJk", WatchTogetherService.overlayPlayer().videoId());
        send(".watch stop");
        assertNull(WatchTogetherService.overlayPlayer());
    }

    @Test
    void bindChangesTheMenuKeyForTheNextLaunchAndKeepsItForAnUnknownName() {
        send(".bind z");
        assertEquals(GLFW.GLFW_KEY_Z, MenuModule.INSTANCE.getKeyCode());
        send(".bind nokey");
        assertEquals(GLFW.GLFW_KEY_Z, MenuModule.INSTANCE.getKeyCode());
        MenuModule.INSTANCE.setKeyCode(GLFW.GLFW_KEY_X);
        new ConfigManager(); // the next launch reads the saved state
        assertEquals(GLFW.GLFW_KEY_Z, MenuModule.INSTANCE.getKeyCode());
    }

    @Test
    void yandexStartsTheDeviceSignIn() throws Exception {
        try (YandexOAuthServer oauth = YandexOAuthServer.start()) {
            System.setProperty("evo.yandex.oauth.url", oauth.url());
            send(".yandex");
            await(() -> oauth.waitingUserCode() != null);
            assertNotNull(oauth.waitingUserCode());
            send(".yandex logout");
        }
    }

    @Test
    void viewModelResetPutsTheHandsBack() {
        ViewModelModule.INSTANCE.mainX.setCurrent(1.5f);
        send(".viewmodel reset");
        assertEquals(0f, ViewModelModule.INSTANCE.mainX.getCurrent());
    }

    @Test
    void gamesStartsABotGameAndOpensItsScreen() {
        send(".games chess bot");
        assertEquals(GameKind.CHESS, MiniGameService.session().kind());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
        assertInstanceOf(MiniGamesScreen.class, MC.gui.screen());
        MC.gui.setScreen(null);
    }
}
