package evo.example;

import com.evo.eventapi.EventManager;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.render.HudRenderPass;
import evo.systems.accounts.AccountManager;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.title.TitleButtonRegistry;
import evo.systems.client.screens.title.TitleMenuLayout;
import evo.systems.cosmetic.BackpackCatalog;
import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.minigame.GameKind;
import evo.systems.minigame.GameSession;
import evo.systems.minigame.MiniGameService;
import evo.systems.minigame.chess.ChessMove;
import evo.systems.minigame.chess.ChessView;
import evo.systems.tier.TierService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

import standin.media.MusicCatalogServer;
import standin.social.TierServer;

/**
 * Plays the host's part on the stand-in game: runs the client entrypoints of fabric.mod.json, fires the host's events
 * (resource reload, title screen, joining a world, ticks, frames, keys, clicks, chat lines, leaving) and prints what
 * the mod does, step by step; a step that fails prints its fault and the next one runs. It runs in the stand-in
 * launcher (Knot), which applies the mod's mixins. The stand-in host has no key, tick or render loop, so what the
 * mixins post from those host methods (KeyEvent, PlayerTickEvent, the HUD pass) is posted here, once.
 */
public final class ExampleHost {
    static {
        // The stand-in window's handle is 0, which LWJGL's argument checks refuse (GLFW answers it as uninitialised).
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static final Minecraft MC = Minecraft.getInstance();
    private static final AtomicInteger SUBMITS = new AtomicInteger();
    private static final AtomicLong HUD_DRAWS = new AtomicLong();
    private static long gpuDraws;
    private static int chatSeen;

    public static void main(String[] args) {
        say("game directory " + MC.gameDirectory);
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        Evolution evo = Evolution.getInstance();
        say("started: " + evo.getModuleManager().getModules().size() + " modules, "
                + evo.getCommandManager().getDispatcher().getRoot().getChildren().size() + " commands");
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(MC.getResourceManager());
        say("resources reloaded");

        step("title screen", ExampleHost::titleScreen);
        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        say("right shift without a world opens " + screenName() + " (the menu opens only in a world)");
        step("join world", ExampleHost::joinWorld);
        step("click GUI", ExampleHost::clickGui);
        step("modules", () -> modules(evo));
        step("chat", ExampleHost::chat);
        step("cosmetic", () -> {
            BackpackCatalog.applyKey("Steve", "nike");
            say("equipped " + CosmeticManager.getInstance().getCosmetics(MC.player).stream().map(Cosmetic::getName).toList() + " on Steve");
        });
        step("mini-game", ExampleHost::miniGame);
        step("lyrics", ExampleHost::lyrics);
        ExampleJobs.run();
        step("leave world", () -> {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(MC.connection, MC);
            MC.disconnectWithProgressScreen();
            frame(0f);
            say("left the world; " + evo.getModuleManager().getActiveModules().size() + " modules stay on for the next one");
        });
        System.exit(0);
    }

    private static void titleScreen() throws InterruptedException {
        TitleScreen title = new TitleScreen();
        MC.gui.setScreen(title);
        frame(0f);
        say("title screen: " + title.children().size() + " buttons laid out by the mod's menu: " + TitleMenuLayout.INSTANCE.matches(title));
        AbstractWidget accounts = TitleButtonRegistry.widgetOf("evolution:accounts");
        title.mouseClicked(new MouseButtonEvent(accounts.getX() + accounts.getWidth() / 2.0,
                accounts.getY() + accounts.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false);
        say("its Accounts button opens " + screenName());
        AccountManager.addOffline("Builder");
        AccountManager.login(AccountManager.all().getLast());
        for (int i = 0; i < 100 && AccountManager.isBusy(); i++) Thread.sleep(20);
        step("switch account", MC::runTasks);
        say(AccountManager.all().size() + " account(s); " + AccountManager.getMessage() + "; the game's user is " + MC.getUser().getName());
        MC.gui.setScreen(null);
    }

    private static void joinWorld() throws java.io.IOException {
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Steve"));
        MC.player.snapTo(0.5, 64, 0.5, 0f, 0f);
        RemotePlayer alex = new RemotePlayer(MC.level, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.snapTo(0.5, 64, 3.5, 180f, 0f);
        MC.level.addEntity(MC.player);
        MC.level.addEntity(alex);
        TierServer tiers = TierServer.start(); // the tier service stand-in, open until the example exits
        System.setProperty("evo.tiers.url", tiers.url());
        tiers.rank(alex.getUUID(), "sword", 2, 1, false, 0, 0);
        MC.connection = new ClientPacketListener();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(MC.connection, null, MC);
        say("joined a world as Steve; Alex stands 3 blocks ahead");
    }

    private static void clickGui() throws InterruptedException {
        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        say("right shift opens " + screenName());
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        gui.selectCategory(Category.COMBAT);
        for (int i = 0; i < 25; i++, Thread.sleep(40)) frame(0f); // the cards slide in
        ClickGuiLayout layout = gui.getLayout();
        List<Module> modules = Evolution.getInstance().getModuleManager().getModules();
        List<JsonObject> before = modules.stream().map(Module::save).toList();
        click(gui, layout.getContentX() + 10, layout.getContentY() + 5);
        say("a click on the first card's header: " + changes(modules, before));
        before = modules.stream().map(Module::save).toList();
        String changed = "";
        for (float y = 24; y < 160 && changed.isEmpty(); y += 4) { // down the card, until a row changes its setting
            for (float x = 10; x < layout.getContentWidth() && changed.isEmpty(); x += 24) {
                frame(0f);
                click(gui, layout.getContentX() + x, layout.getContentY() + y);
                changed = changes(modules, before);
            }
        }
        say("a click on a setting row: " + changed);
        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        for (int i = 0; i < 50 && MenuModule.INSTANCE.isEnabled(); i++, Thread.sleep(20)) frame(0f); // the menu plays its close
        say("right shift again closes it; the screen is " + screenName() + ", the menu module is " + (MenuModule.INSTANCE.isEnabled() ? "on" : "off"));
    }

    private static void click(ClickGuiScreen gui, double x, double y) {
        gui.mouseClicked(x, y, 0);
        gui.mouseReleased(x, y, 0);
    }

    /** What changed in the modules' saved state (enabled flag and settings) since before. */
    private static String changes(List<Module> modules, List<JsonObject> before) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < modules.size(); i++) {
            JsonObject now = flat(modules.get(i).save()), was = flat(before.get(i));
            for (String key : now.keySet()) {
                if (!now.get(key).equals(was.get(key))) out.append(modules.get(i).getName()).append(' ').append(key).append(' ')
                        .append(was.get(key)).append(" -> ").append(now.get(key)).append("; ");
            }
        }
        return out.toString();
    }

    private static JsonObject flat(JsonObject saved) {
        JsonObject flat = saved.getAsJsonObject("Settings").deepCopy();
        flat.add("Enabled", saved.get("Enabled"));
        return flat;
    }

    private static void modules(Evolution evo) {
        for (Module module : evo.getModuleManager().getModules()) {
            if (!module.isEnabled() && module.isAvailable() && module != MenuModule.INSTANCE) module.toggle();
        }
        evo.getModuleManager().getModules().stream().filter(Module::isEnabled).collect(java.util.stream.Collectors.groupingBy(
                Module::getCategory, java.util.TreeMap::new, java.util.stream.Collectors.mapping(Module::getName, java.util.stream.Collectors.joining(", "))))
                .forEach((category, names) -> say(category + " on: " + names));
        drawn();
        for (int tick = 0; tick < 20; tick++) {
            EventManager.call(new PlayerTickEvent()); // LocalPlayerMixin posts it from LocalPlayer.tick
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
            frame(tick / 20f);
        }
        say("20 ticks and frames: " + drawn());
        say("Alex's tier badge, as his name tag shows it: " + TierService.badgeOf(TierService.lookup(MC.level.players().getLast().getUUID(), "sword", true)).label());
    }

    private static void chat() {
        for (String line : List.of(".friend add Alex", ".friend list", ".config save example", ".config list",
                ".waypoint add home", ".waypoint list", ".bind z", ".bind", ".frend add Alex", "hello")) {
            boolean sent = ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
            say("typed " + line + (sent ? " -> sent to the server" : " -> kept by the mod"));
            printChat();
        }
        drawn();
        frame(0f);
        say("a frame with the waypoint: " + drawn());
    }

    @SuppressWarnings("unchecked")
    private static void miniGame() throws InterruptedException {
        MiniGameService.startBotGame(GameKind.CHESS);
        GameSession<ChessView, ChessMove> session = (GameSession<ChessView, ChessMove>) MiniGameService.session();
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) session.tick(true);
        int[] before = session.view().board();
        ChessMove move = session.view().position().legalMoves().getFirst();
        session.submit(move);
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) session.tick(true);
        int[] after = session.view().board();
        long changed = java.util.stream.IntStream.range(0, 64).filter(square -> before[square] != after[square]).count();
        say("chess against the " + session.opponentName() + ": I played " + square(move.from()) + "-" + square(move.to())
                + ", it answered (" + changed + " squares changed since my turn); my turn again: " + session.view().myTurn());
        MiniGameService.leave();
    }

    private static void lyrics() throws Exception {
        try (MusicCatalogServer catalog = MusicCatalogServer.start()) { // the lyrics providers' stand-in
            System.setProperty("evo.lrclib.url", catalog.url());
            catalog.add(new MusicCatalogServer.Track(1, "Alpha Band", "Open Road", 200,
                    "[00:01.50]First line\n[00:04.00]Second line\n", null, null, Set.of(MusicCatalogServer.Service.LRCLIB)));
            MediaSnapshot playing = MediaSnapshot.of("Alpha Band", "Open Road", true, 0L, 200_000L, "");
            LyricsResult result = null;
            for (int i = 0; i < 100 && result == null; i++, Thread.sleep(50)) result = LyricsService.getInstance().lyricsFor(playing);
            say("lyrics for Alpha Band - Open Road from " + (result == null ? "nobody" : result.origin() + ": "
                    + result.lyrics().lines().stream().map(line -> line.startMillis() + "ms " + line.text()).toList()));
        }
    }

    static void frame(float partialTick) {
        MC.getDeltaTracker().setPartialTick(partialTick);
        MC.gameRenderer.gameRenderState().guiRenderState.reset();
        if (MC.player != null) {
            Camera camera = MC.gameRenderer.mainCamera();
            camera.setup(MC.player.getEyePosition(partialTick), MC.player.getXRot(), MC.player.getYRot());
            MC.getEntityRenderDispatcher().camera = camera;
            LevelTerrainRenderContext context = context(camera);
            LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction();
            LevelRenderEvents.START_MAIN.invoker().startMain(context);
            LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
            LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
            LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
            LevelRenderEvents.END_MAIN.invoker().endMain(context);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(MC, MC.gameRenderer.gameRenderState().guiRenderState, 0, 0);
        if (MC.gui.screen() != null) MC.gui.screen().extractRenderState(graphics, 0, 0, partialTick);
        long draws = RenderPass.allDraws();
        HudRenderPass.render(MC.getDeltaTracker()); // GameRendererHudMixin calls it from GameRenderer.render
        HUD_DRAWS.addAndGet(RenderPass.allDraws() - draws);
        MC.runTasks();
    }

    /** What was drawn since the last call: the world's submits and GPU draws, and the HUD pass's GPU draws. */
    static String drawn() {
        long draws = RenderPass.allDraws(), hud = HUD_DRAWS.getAndSet(0);
        String text = "world " + SUBMITS.getAndSet(0) + " submits and " + (draws - gpuDraws - hud) + " GPU draws, HUD " + hud + " GPU draws";
        gpuDraws = draws;
        return text;
    }

    /** A level stage context with the frame's camera state; its submit collector counts what the mod submits. */
    private static LevelTerrainRenderContext context(Camera camera) {
        PoseStack pose = new PoseStack();
        LevelRenderState state = MC.gameRenderer.gameRenderState().levelRenderState; // extracted by the host each frame
        state.cameraRenderState.initialized = true;
        state.cameraRenderState.pos = camera.position();
        state.cameraRenderState.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        state.cameraRenderState.projectionMatrix.setPerspective((float) Math.toRadians(MC.options.fov().get()),
                (float) MC.getWindow().getWidth() / MC.getWindow().getHeight(), 0.05f, 1024f);
        SubmitNodeCollector collector = proxy(SubmitNodeCollector.class, (self, method) -> {
            if (method.startsWith("submit")) SUBMITS.incrementAndGet();
            return method.equals("order") ? self : null;
        });
        return proxy(LevelTerrainRenderContext.class, (self, method) -> switch (method) {
            case "poseStack" -> pose;
            case "submitNodeCollector" -> collector;
            default -> state;
        });
    }

    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<Object, String, Object> answer) {
        return type.cast(Proxy.newProxyInstance(ExampleHost.class.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> answer.apply(self, method.getName())));
    }

    static void key(int key) {
        // KeyboardHandlerMixin posts these from KeyboardHandler.keyPress; then the host hands the press to the open screen.
        EventManager.call(new KeyEvent(key, GLFW.GLFW_PRESS));
        if (MC.gui.screen() != null) MC.gui.screen().keyPressed(new net.minecraft.client.input.KeyEvent(key, 0, 0));
        EventManager.call(new KeyEvent(key, GLFW.GLFW_RELEASE));
    }

    interface Step { void run() throws Exception; }

    static void step(String name, Step step) {
        try {
            step.run();
        } catch (Throwable fault) {
            StackTraceElement at = Arrays.stream(fault.getStackTrace()).filter(e -> e.getClassName().startsWith("evo.")
                    && !e.getClassName().startsWith("evo.example")).findFirst().orElse(fault.getStackTrace()[0]);
            say(name + " stopped: " + fault + " at " + at);
        }
        printChat();
    }

    static String square(int square) {
        return "" + "abcdefgh".charAt(square % 8) + (square / 8 + 1);
    }

    static String screenName() {
        return MC.gui.screen() == null ? "nothing" : MC.gui.screen().getClass().getSimpleName();
    }

    static void printChat() {
        List<Component> messages = MC.gui.hud.getChat().messages;
        for (; chatSeen < messages.size(); chatSeen++) say("  chat: " + messages.get(chatSeen).getString());
    }

    static void say(String line) {
        System.out.println("[host] " + line);
    }
}
