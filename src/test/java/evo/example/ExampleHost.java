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
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.title.TitleButtonRegistry;
import evo.systems.client.screens.title.TitleMenuIntegration;
import evo.systems.client.screens.title.TitleMenuLayout;
import evo.systems.cosmetic.BackpackCatalog;
import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.minigame.GameKind;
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
import net.minecraft.world.entity.player.Player;

import org.lwjgl.glfw.GLFW;

import standin.media.MusicCatalogServer;
import standin.social.TierServer;

/**
 * Plays the host's part on the stand-in game: runs the client entrypoints of fabric.mod.json, fires
 * the host's events (resource reload, title screen, joining a world, ticks, frames, key presses,
 * clicks, chat lines, leaving) and prints what the mod does, one step at a time. A step that fails
 * prints its fault and the next one runs.
 * <p>
 * The stand-in host has no key, tick or render loop of its own, so the events the mod's mixins post
 * from those host methods (KeyEvent, PlayerTickEvent, the HUD pass) are posted here, once. Where a
 * mixin hooks a host method the stand-in does have (TitleScreen), the hook is played here only when
 * the mixins are not applied.
 */
public final class ExampleHost {
    static {
        // The stand-in window's handle is 0, which LWJGL's argument checks refuse (GLFW itself answers it as "not initialised").
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static final Minecraft MC = Minecraft.getInstance();
    /** True when a launcher applied the mod's mixins (the accessors are then implemented). */
    private static final boolean MIXINS = Arrays.stream(MC.gameRenderer.getClass().getInterfaces())
            .anyMatch(type -> type.getName().startsWith("evo.mixin."));
    private static final AtomicInteger SUBMITS = new AtomicInteger();
    private static int chatSeen;

    public static void main(String[] args) {
        say("game directory " + MC.gameDirectory + (MIXINS ? ", mixins applied" : ", mixins not applied"));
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
        step("cosmetic", ExampleHost::cosmetic);
        step("mini-game", ExampleHost::miniGame);
        step("lyrics", ExampleHost::lyrics);
        step("leave world", () -> {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(MC.connection, MC);
            MC.disconnectWithProgressScreen();
            frame(0f);
            say("left the world; " + evo.getModuleManager().getActiveModules().size() + " modules stay on for the next one");
        });
        System.exit(0);
    }

    private static void titleScreen() throws InterruptedException {
        TitleScreen title = MIXINS ? new TitleScreen() : new HookedTitleScreen();
        MC.gui.setScreen(title);
        frame(0f);
        AbstractWidget accounts = TitleButtonRegistry.widgetOf("evolution:accounts");
        say("title screen with " + title.children().size() + " buttons, laid out: " + TitleMenuLayout.INSTANCE.matches(title));
        title.mouseClicked(new MouseButtonEvent(accounts.getX() + accounts.getWidth() / 2.0,
                accounts.getY() + accounts.getHeight() / 2.0, new MouseButtonInfo(0, 0)), false);
        say("the Accounts button opens " + screenName());
        AccountManager.addOffline("Alex_" + (System.currentTimeMillis() % 1000));
        AccountManager.login(AccountManager.all().getLast());
        for (int i = 0; i < 100 && AccountManager.isBusy(); i++) Thread.sleep(20);
        step("switch account", MC::runTasks);
        say("accounts: " + AccountManager.all().size() + ", " + AccountManager.getMessage() + ", signed in as " + MC.getUser().getName());
        MC.gui.setScreen(null);
    }

    private static void joinWorld() throws java.io.IOException {
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Steve"));
        MC.player.snapTo(0.5, 64, 0.5, 0f, 0f);
        MC.level.addEntity(MC.player);
        RemotePlayer alex = new RemotePlayer(MC.level, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.snapTo(0.5, 64, 3.5, 180f, 0f);
        MC.level.addEntity(alex);
        TierServer tiers = TierServer.start(); // the tier service stand-in, until the example exits
        System.setProperty("evo.tiers.url", tiers.url());
        tiers.rank(alex.getUUID(), "sword", 2, 1, false, 0, 0);
        MC.connection = new ClientPacketListener();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(MC.connection, null, MC);
        say("joined a world as " + MC.player.getGameProfile().name() + ", Alex stands 3 blocks ahead");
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
        gui.mouseClicked(layout.getContentX() + 10, layout.getContentY() + 5, 0);
        gui.mouseReleased(layout.getContentX() + 10, layout.getContentY() + 5, 0);
        say("a click on the first card " + changes(modules, before));
        // Down the card below its header, clicking until a setting row changes its setting.
        before = modules.stream().map(Module::save).toList();
        String changed = "no setting changed";
        for (float y = 24; y < 160 && changed.startsWith("no"); y += 4) {
            for (float x = 10; x < layout.getContentWidth() && changed.startsWith("no"); x += 24) {
                frame(0f);
                gui.mouseClicked(layout.getContentX() + x, layout.getContentY() + y, 0);
                gui.mouseReleased(layout.getContentX() + x, layout.getContentY() + y, 0);
                changed = changes(modules, before);
            }
        }
        say("a click on a setting row: " + changed);
        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        for (int i = 0; i < 50 && MC.gui.screen() != null; i++, Thread.sleep(20)) frame(0f); // the menu plays its close
        say("right shift again closes it: screen is now " + screenName());
    }

    /** Which modules were switched, or which settings changed, since before. */
    private static String changes(List<Module> modules, List<JsonObject> before) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            JsonObject now = module.save();
            JsonObject was = before.get(i);
            if (module.isEnabled() != was.get("Enabled").getAsBoolean()) {
                out.append("switched ").append(module.getName()).append(module.isEnabled() ? " on " : " off ");
            }
            JsonObject settings = now.getAsJsonObject("Settings");
            for (String name : settings.keySet()) {
                if (!settings.get(name).equals(was.getAsJsonObject("Settings").get(name))) {
                    out.append(module.getName()).append(": ").append(name).append(" ")
                            .append(was.getAsJsonObject("Settings").get(name)).append(" -> ").append(settings.get(name)).append(' ');
                }
            }
        }
        return out.isEmpty() ? "no setting changed" : out.toString().trim();
    }

    private static void modules(Evolution evo) {
        for (Module module : evo.getModuleManager().getModules()) {
            if (!module.isEnabled() && module.isAvailable() && module != MenuModule.INSTANCE) module.toggle();
        }
        for (Category category : Category.values()) {
            List<String> on = evo.getModuleManager().getModules().stream()
                    .filter(module -> module.getCategory() == category && module.isEnabled()).map(Module::getName).toList();
            if (!on.isEmpty()) say(category + " on: " + String.join(", ", on));
        }
        SUBMITS.set(0);
        long draws = RenderPass.allDraws();
        for (int tick = 0; tick < 20; tick++) {
            tick();
            frame(tick / 20f);
        }
        say("20 ticks and frames: the world renderers submitted " + SUBMITS.get() + " draws, the GPU drew "
                + (RenderPass.allDraws() - draws) + " passes' draws (world targets and HUD)");
        Player alex = MC.level.players().getLast();
        say("Alex's name tag shows the tier " + TierService.badgeOf(TierService.lookup(alex.getUUID(), "sword", true)).label());
    }

    private static void chat() {
        for (String line : List.of(".friend add Alex", ".friend list", ".config save example", ".config list",
                ".waypoint add home", ".waypoint list", ".bind z", ".bind", ".frend add Alex", "hello")) {
            boolean sent = ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
            say("typed " + line + (sent ? " -> sent to the server" : " -> kept by the mod"));
            printChat();
        }
        SUBMITS.set(0);
        frame(0f);
        say("a frame with the waypoint: " + SUBMITS.get() + " world draws");
    }

    private static void cosmetic() {
        String name = MC.player.getGameProfile().name();
        BackpackCatalog.applyKey(name, "nike");
        List<Cosmetic> worn = CosmeticManager.getInstance().getCosmetics(MC.player);
        SUBMITS.set(0);
        tick();
        frame(0f);
        say("equipped: " + worn.stream().map(Cosmetic::getName).toList() + " on " + name + "; a frame drew " + SUBMITS.get() + " world draws");
    }

    private static void miniGame() throws InterruptedException {
        MiniGameService.startBotGame(GameKind.CHESS);
        var session = MiniGameService.session();
        for (int i = 0; i < 200 && !((ChessView) session.view()).myTurn(); i++, Thread.sleep(25)) session.tick(true);
        ChessView view = (ChessView) session.view();
        int[] before = view.board();
        ChessMove move = view.position().legalMoves().getFirst();
        ((evo.systems.minigame.GameSession<ChessView, ChessMove>) session).submit(move);
        for (int i = 0; i < 200 && !((ChessView) session.view()).myTurn(); i++, Thread.sleep(25)) session.tick(true);
        int[] after = ((ChessView) session.view()).board();
        int diff = 0;
        for (int square = 0; square < 64; square++) if (before[square] != after[square]) diff++;
        say("chess against " + session.opponentName() + ": played " + square(move.from()) + "-" + square(move.to())
                 + ", the AI answered (" + diff + " squares changed since my turn), my turn again: " + ((ChessView) session.view()).myTurn());
        MiniGameService.leave();
    }

    private static void lyrics() throws Exception {
        try (MusicCatalogServer catalog = MusicCatalogServer.start()) {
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

    private static void tick() {
        EventManager.call(new PlayerTickEvent()); // LocalPlayerMixin posts it from LocalPlayer.tick
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MC);
    }

    private static void frame(float partialTick) {
        MC.getDeltaTracker().setPartialTick(partialTick);
        if (MC.player != null) {
            Camera camera = MC.gameRenderer.mainCamera();
            camera.setup(MC.player.getEyePosition(partialTick), MC.player.getXRot(), MC.player.getYRot());
            MC.getEntityRenderDispatcher().camera = camera;
            LevelTerrainRenderContext context = context();
            LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction();
            LevelRenderEvents.START_MAIN.invoker().startMain(context);
            LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
            LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
            LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
            LevelRenderEvents.END_MAIN.invoker().endMain(context);
        }
        if (MC.gui.screen() != null) MC.gui.screen().extractRenderState(null, 0, 0, partialTick);
        try {
            HudRenderPass.render(MC.getDeltaTracker()); // GameRendererHudMixin calls it from GameRenderer.render
        } catch (ClassCastException fault) {
            // Without the mixins, MenuModule's HUD hook can't reach the GUI state (DrawContextAccessor): the
            // open menu is drawn here instead, as the rest of the pass would.
            if (MIXINS || !String.valueOf(fault.getMessage()).contains("evo.mixin")) throw fault;
            if (MC.gui.screen() instanceof EvoScreen screen) screen.renderDeferred();
            if (Evolution.getInstance().getMenuScreen().isFinish()) MenuModule.INSTANCE.toggle();
        }
        MC.runTasks();
    }

    /** A level stage context whose submit collector counts what the mod submits. */
    private static LevelTerrainRenderContext context() {
        SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(ExampleHost.class.getClassLoader(),
                new Class<?>[]{SubmitNodeCollector.class}, (proxy, method, args) -> {
                    if (method.getName().equals("order")) return proxy;
                    if (method.getName().startsWith("submit")) SUBMITS.incrementAndGet();
                    return null;
                });
        PoseStack pose = new PoseStack();
        LevelRenderState state = new LevelRenderState();
        return new LevelTerrainRenderContext() {
            @Override
            public PoseStack poseStack() {
                return pose;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return collector;
            }

            @Override
            public LevelRenderState levelState() {
                return state;
            }
        };
    }

    /** Plays TitleScreenMixin while the mixins are not applied: installs the entries, lays them out, reveals them for a click. */
    private static final class HookedTitleScreen extends TitleScreen {
        @Override
        protected void init() {
            super.init();
            TitleMenuIntegration.ensureRegistered();
            TitleButtonRegistry.installInto(this, this::addRenderableWidget);
        }

        @Override
        public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            TitleMenuLayout.INSTANCE.update(this, width, height);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
            TitleMenuLayout.INSTANCE.reveal();
            return super.mouseClicked(event, isDoubleClick);
        }
    }

    private static void key(int key) {
        // KeyboardHandlerMixin posts these from KeyboardHandler.keyPress, which the stand-in host has no loop to call.
        EventManager.call(new KeyEvent(key, GLFW.GLFW_PRESS));
        if (MC.gui.screen() != null) MC.gui.screen().keyPressed(new net.minecraft.client.input.KeyEvent(key, 0, 0));
        EventManager.call(new KeyEvent(key, GLFW.GLFW_RELEASE));
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void step(String name, Step step) {
        try {
            step.run();
        } catch (Throwable fault) {
            StackTraceElement at = Arrays.stream(fault.getStackTrace()).filter(e -> e.getClassName().startsWith("evo.")
                    && !e.getClassName().startsWith("evo.example")).findFirst().orElse(fault.getStackTrace()[0]);
            say(name + " stopped: " + fault + " at " + at);
        }
        printChat();
    }

    private static String square(int square) {
        return "" + "abcdefgh".charAt(square % 8) + (square / 8 + 1);
    }

    private static String screenName() {
        return MC.gui.screen() == null ? "nothing" : MC.gui.screen().getClass().getSimpleName();
    }

    private static void printChat() {
        List<Component> messages = MC.gui.hud.getChat().messages;
        for (; chatSeen < messages.size(); chatSeen++) say("  chat: " + messages.get(chatSeen).getString());
    }

    private static void say(String line) {
        System.out.println("[host] " + line);
    }
}
