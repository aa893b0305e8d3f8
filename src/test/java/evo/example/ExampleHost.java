package evo.example;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.render.RenderContext;
import evo.screens.ThemeEditorTest;
import evo.systems.accounts.AccountManager;
import evo.systems.base.food.FoodMath;
import evo.systems.base.food.FoodPlanner;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.misc.InventorySortModule;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.CurveSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.base.modules.settings.TileSetting;
import evo.systems.base.storage.StorageTracker;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeFiles;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.rows.ChoiceRowBase;
import evo.systems.client.screens.menu.rows.ColorRow;
import evo.systems.client.screens.menu.rows.CurveRow;
import evo.systems.client.screens.menu.rows.DropdownRow;
import evo.systems.client.screens.menu.rows.KeybindRow;
import evo.systems.client.screens.menu.rows.MultiSelectRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.client.screens.menu.rows.SliderRow;
import evo.systems.client.screens.menu.rows.TextFieldRow;
import evo.systems.client.screens.menu.rows.ToggleRow;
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
import evo.systems.storage.StorageScreen;
import evo.systems.tier.TierService;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.time.FrameClock;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.lwjgl.glfw.GLFW;

import standin.media.MusicCatalogServer;
import standin.media.YandexOAuthServer;
import standin.social.ReportServer;
import standin.social.TierServer;

/**
 * Plays the host's part on the stand-in game: runs the client entrypoints of fabric.mod.json, drives the host's methods
 * (the start's reload, title screen, joining a world, ticks through Minecraft.tick, frames through GameRenderer.render,
 * keys through KeyboardHandler.keyPress, clicks, chat lines, leaving) and prints what the mod does, step by step; a
 * step that fails prints its fault and the next one runs. It runs in the stand-in launcher (Knot), which applies the
 * mod's mixins, so what the mod does from those host methods comes through its own hooks.
 */
public final class ExampleHost {
    static {
        // The stand-in window's handle is 0, which LWJGL's argument checks refuse (GLFW answers it as uninitialised).
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static final Minecraft MC = Minecraft.getInstance();
    private static final AtomicLong HUD_DRAWS = new AtomicLong();
    private static long gpuDraws;
    private static long submits;
    private static int chatSeen;

    public static void main(String[] args) {
        say("game directory " + MC.gameDirectory);
        ExampleBoot.saveConfig(ExampleBoot.CUSTOM);
        startClient();
        Evolution evo = Evolution.getInstance();
        say("started: " + evo.getModuleManager().getModules().size() + " modules, "
                + evo.getCommandManager().getDispatcher().getRoot().getChildren().size() + " commands");
        step("start", ExampleBoot::run);

        step("title screen", ExampleHost::titleScreen);
        key(GLFW.GLFW_KEY_RIGHT_SHIFT);
        say("right shift without a world opens " + screenName() + " (the menu opens only in a world)");
        step("join world", ExampleHost::joinWorld);
        step("click GUI", ExampleHost::clickGui);
        step("modules", () -> modules(evo));
        step("chat", ExampleHost::chat);
        step("menu pages", ExampleHost::pages);
        step("setting rows", ExampleHost::rows);
        step("theme editor", ExampleHost::themeEditor);
        step("storage screen", ExampleHost::storage);
        step("inventory sorter", ExampleHost::sorter);
        step("food planner", ExampleHost::foodPlanner);
        step("auction helper", ExampleHost::auction);
        step("HUD drag", ExampleHost::hudDrag);
        step("cosmetic", () -> {
            BackpackCatalog.applyKey("Steve", "nike");
            say("equipped " + CosmeticManager.getInstance().getCosmetics(MC.player).stream().map(Cosmetic::getName).toList() + " on Steve");
            drawn(); frame(0f); String worn = drawn(); BackpackCatalog.unequipAll("Steve"); frame(0f);
            say("a frame with the backpack: " + worn + "; unequipped: " + drawn()); BackpackCatalog.applyKey("Steve", "nike");
        });
        step("mini-game", ExampleHost::miniGame);
        step("lyrics", ExampleHost::lyrics);
        ExampleJobs.run();
        ExampleInput.run();
        ExampleHands.run();
        ExampleScreens.run();
        ExampleRender.run();
        ExampleFrame.run();
        ExampleClicks.run();
        ExampleWeather.run();
        ExampleHud.run();
        ExampleZoom.run();
        ExamplePresence.run();
        ExampleMends.run();
        ExampleSpatial.run();
        step("leave world", () -> {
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
        RemotePlayer alex = enterWorld();
        TierServer tiers = TierServer.start(); // the tier service stand-in, open until the example exits
        System.setProperty("evo.tiers.url", tiers.url());
        tiers.rank(alex.getUUID(), "sword", 2, 1, false, 0, 0);
        say("joined a world as Steve; Alex stands 3 blocks ahead");
    }

    /** Runs the client entrypoints of fabric.mod.json, as the host's start does. */
    public static void startClient() {
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    /** The host's start without its loading overlay, as a join test begins: the client entrypoints, the reload's listeners, a world joined; gives Alex. */
    public static RemotePlayer startInWorld() {
        startClient();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(MC.getResourceManager()); // the HUD pass draws from here on
        return enterWorld();
    }

    /** A world joined: the level, Steve at its middle and Alex 3 blocks ahead of him, the connection, the game mode, and the login's JOIN; gives Alex. */
    public static RemotePlayer enterWorld() {
        MC.level = new ClientLevel();
        MC.player = new LocalPlayer(MC.level, new GameProfile(UUID.randomUUID(), "Steve"));
        MC.player.snapTo(0.5, 64, 0.5, 0f, 0f);
        RemotePlayer alex = new RemotePlayer(MC.level, new GameProfile(UUID.randomUUID(), "Alex"));
        alex.snapTo(0.5, 64, 3.5, 180f, 0f);
        MC.level.addEntity(MC.player);
        MC.level.addEntity(alex);
        MC.connection = new ClientPacketListener();
        MC.player.connection = MC.connection;
        MC.gameMode = new MultiPlayerGameMode();
        MC.connection.handleLogin();
        return alex;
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
        for (int i = 0; i < 50 && MenuModule.INSTANCE.isEnabled(); i++, Thread.sleep(20)) { // the menu plays its close, ended in a tick
            MC.tick();
            frame(0f);
        }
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

    private static void modules(Evolution evo) throws InterruptedException {
        for (Module module : evo.getModuleManager().getModules()) {
            if (!module.isEnabled() && module.isAvailable() && module != MenuModule.INSTANCE) module.toggle();
        }
        evo.getModuleManager().getModules().stream().filter(Module::isEnabled).collect(Collectors.groupingBy(
                Module::getCategory, java.util.TreeMap::new, Collectors.mapping(Module::getName, Collectors.joining(", "))))
                .forEach((category, names) -> say(category + " on: " + names));
        drawn();
        for (int tick = 0; tick < 20; tick++) {
            MC.tick();
            frame(tick / 20f);
        }
        say("20 ticks and frames: " + drawn());
        UUID alex = alex().getUUID();
        for (int wait = 0; wait < 50 && TierService.lookup(alex, "sword", true) == null; wait++) Thread.sleep(100); // the name tag's fetch runs in the background
        say("Alex's tier badge, as his name tag shows it: " + TierService.badgeOf(TierService.lookup(alex, "sword", true)).label());
    }

    private static void chat() throws Exception {
        System.setProperty("evo.reports.url", ReportServer.start().url()); // the report and sign-in services' stand-ins, open until the example exits
        YandexOAuthServer yandex = YandexOAuthServer.start();
        System.setProperty("evo.yandex.oauth.url", yandex.url());
        type(".friend add Alex", ".friend list", ".friend remove Alex", ".config save example", ".config list", ".config load example",
                ".waypoint add home", ".waypoint list");
        drawn();
        frame(0f);
        say("a frame with the waypoint: " + drawn());
        type(".waypoint remove home", ".deathfx", ".fakeplayer", ".report The waypoint beam flickers", ".log", ".schem list",
                ".showcase", ".showcase stop", ".watch stop", ".yandex", ".viewmodel reset", ".bind z", ".bind", ".games", ".frend add Alex", "hello");
        for (int i = 0; i < 100 && yandex.waitingUserCode() == null; i++) Thread.sleep(20);
        say("the user confirms the Yandex code in the browser: " + yandex.approve(yandex.waitingUserCode()));
        say("players in the level after .deathfx and .fakeplayer: " + MC.level.players().stream().map(player -> player.getGameProfile().name()).toList());
        MC.tick();
        frame(0f);
        say(".games opened " + screenName() + "; a frame of it: " + drawn());
        MC.gui.setScreen(null);
    }

    private static void type(String... lines) {
        for (String line : lines) {
            int before = MC.connection.getConnection().sentPackets().size();
            MC.connection.sendChat(line);
            boolean sent = MC.connection.getConnection().sentPackets().size() > before;
            say("typed " + line + (sent ? " -> sent to the server" : " -> kept by the mod"));
            printChat();
        }
    }

    /** Each page of the click GUI, opened with the key bound by .bind, draws. */
    private static void pages() throws InterruptedException {
        key(GLFW.GLFW_KEY_Z);
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        StringBuilder out = new StringBuilder("Z opens " + screenName() + "; its pages draw (HUD GPU draws):");
        for (Category category : Category.values()) {
            gui.selectCategory(category);
            drawn();
            for (int i = 0; i < 8; i++, Thread.sleep(30)) frame(0f);
            out.append(' ').append(category.getName()).append(' ').append(drawn().replaceAll(".*HUD (\\d+).*", "$1"));
        }
        say(out.toString());
        gui.selectCategory(Category.COMBAT);
    }

    /** Each kind of row, built from the first module setting of its kind as a card builds it, changes it from clicks (and keys). */
    private static void rows() throws InterruptedException {
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        StringBuilder out = new StringBuilder();
        for (Class<?> kind : List.of(BooleanSetting.class, NumberSetting.class, ModeSetting.class, ColorSetting.class,
                KeyBindSetting.class, TileSetting.class, CurveSetting.class, MultiSelectSetting.class)) {
            Setting setting = Evolution.getInstance().getModuleManager().getModules().stream().flatMap(module -> module.getSettings().stream())
                    .filter(kind::isInstance).findFirst().orElseThrow();
            SettingRow row = switch (setting) {
                case BooleanSetting bool -> new ToggleRow(bool);
                case NumberSetting number -> new SliderRow(number);
                case ModeSetting mode -> new DropdownRow(mode);
                case ColorSetting color -> new ColorRow(color);
                case KeyBindSetting bind -> new KeybindRow(bind);
                case TileSetting tiles -> new TextFieldRow(tiles);
                case CurveSetting curve -> new CurveRow(curve);
                default -> new MultiSelectRow((MultiSelectSetting) setting);
            };
            String before = value(setting);
            JsonObject saved = new JsonObject();
            setting.save(saved);
            gui.getPopupSettings().clear();
            drawRow(row, 0, 0);
            if (row instanceof ChoiceRowBase<?>) row.onMouseClicked(190, 6, MouseButton.LEFT); // a list opens from its header, at the row's right end
            for (int i = 0; i < 20; i++, Thread.sleep(15)) drawRow(row, 0, 0);
            for (float y = 150; y > 0 && before.equals(value(setting)); y -= 4) { // clicks across the row from its foot up, and in a popup it opens
                for (float x = 2; x < 200 && before.equals(value(setting)); x += 6) {
                    drawRow(row, x, y);
                    row.onMouseClicked(x, y, MouseButton.LEFT);
                    for (var popup : List.copyOf(gui.getPopupSettings())) { // pressed in its middle, released a little off it
                        float px = popup.getBounds().getX() + popup.getBounds().getWidth() / 2, py = popup.getBounds().getY() + popup.getBounds().getHeight() / 2;
                        popup.onMouseClicked(px, py, MouseButton.LEFT);
                        popup.render(RenderContext.of((int) px + 9, (int) py + 9, 0f), px + 9, py + 9, 1f, Evolution.getInstance().getThemeManager().getCurrentTheme());
                        popup.onMouseReleased(px + 9, py + 9, MouseButton.LEFT);
                    }
                    drawRow(row, x + 400, y);
                    row.onMouseReleased(x + 400, y, MouseButton.LEFT);
                    row.keyPressed(GLFW.GLFW_KEY_R, 0, 0);
                    "mine".chars().forEach(c -> row.charTyped((char) c, 0));
                    row.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
                }
            }
            out.append(row.getClass().getSimpleName()).append(' ').append(setting.getName()).append(' ').append(before).append(" -> ").append(value(setting)).append("; ");
            setting.load(saved); // put back for the steps that follow
        }
        say(out.toString());
    }

    private static void drawRow(SettingRow row, float mouseX, float mouseY) {
        FrameClock.advance(); // the clock every tween reads, advanced once a frame
        row.render(RenderContext.of((int) mouseX, (int) mouseY, 0f), mouseX, mouseY, 0f, 0f, 200f, 1f, 1f, -1, -1, 0xFF888888, Evolution.getInstance().getThemeManager().getCurrentTheme());
    }

    private static String value(Setting setting) {
        if (setting instanceof TileSetting tiles) return tiles.library().size() + " tiles";
        JsonObject json = new JsonObject();
        setting.save(json);
        String value = json.entrySet().stream().map(entry -> entry.getValue().toString()).collect(Collectors.joining(","));
        return value.length() > 40 ? value.substring(0, 18) + "..." + value.substring(value.length() - 18) : value;
    }

    /**
     * On the appearance page, a user theme changes colour and Ctrl+S writes it to its file; a Material, a Glow and a Sweep row
     * dragged with the mouse change the HUD panel's draw; Interface's Shimmer gloss draws on Dark.
     */
    private static void themeEditor() throws Exception {
        var themes = Evolution.getInstance().getThemeManager();
        var mine = UserThemeStore.create(themes, themes.getCurrentTheme(), "Example");
        themes.commitTheme(mine);
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        MC.gui.setScreen(gui);
        gui.selectCategory(Category.APPEARANCE);
        for (int i = 0; i < 3; i++, Thread.sleep(30)) frame(0f);
        mine.setColor(new Color(0xFF12A4E6));
        frame(0f);
        press(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_PRESS, 0);
        key(GLFW.GLFW_KEY_S, GLFW.GLFW_MOD_CONTROL);
        press(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_RELEASE, 0);
        say("the theme editor's Ctrl+S saved Example, coloured #12A4E6, to " + ThemeFiles.fileOf(mine).getName() + ": "
                + Files.readString(ThemeFiles.fileOf(mine).toPath()).equals(ThemeFiles.toJson(mine)));
        themes.commitTheme(UserThemeStore.create(themes, Theme.NEON, "Example Neon")); // a theme with a neon rim and a sweep
        var panels = ThemeEditorTest.movedRows(() -> frame(0f));
        var before = panels.getFirst();
        var after = panels.getLast();
        say("with Liquid Glass, the editor's Bevel depth, Rim top and Sweep length rows dragged with the mouse take its HUD panel's glass bevel from "
                + before.glass()[ThemeEditorTest.BEVEL_DEPTH] + " to " + after.glass()[ThemeEditorTest.BEVEL_DEPTH] + ", its neon rim's alpha from "
                + before.rimAlpha() + " to " + after.rimAlpha() + " and the share of its border that the sweep lights from "
                + before.sweep()[ThemeEditorTest.STRIPE_WIDTH] + " to " + after.sweep()[ThemeEditorTest.STRIPE_WIDTH] + " in the next frame");
        themes.commitTheme(Theme.DARK);
        ModeSetting gloss = setting(InterfaceModule.INSTANCE, "Gloss");
        String glossWas = gloss.get();
        gloss.set("Shimmer");
        var shimmer = ThemeEditorTest.drawn(() -> frame(0f)).shapes("gloss");
        say("with Interface's Gloss on Shimmer, the click GUI on Dark draws " + shimmer.size() + " gloss of alpha "
                + shimmer.stream().map(drawn -> String.format("%.2f", drawn.alpha())).toList() + " in the next frame");
        gloss.set(glossWas);
        themes.commitTheme(mine);
        gui.selectCategory(Category.COMBAT);
        MC.gui.setScreen(null);
    }

    /** A tracked chest's contents are listed on the storage screen; a click on an item highlights it. */
    private static void storage() throws InterruptedException {
        MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where the storage tracker and sorter may run
        MC.tick();
        if (!StorageTrackerModule.INSTANCE.isEnabled()) StorageTrackerModule.INSTANCE.toggle();
        StorageTracker.INSTANCE.capture(MC.level.dimension().identifier(), new BlockPos(1, 64, 1), "chest", List.of(new ItemStack(Items.ELYTRA)));
        StorageScreen screen = new StorageScreen();
        MC.gui.setScreen(screen);
        for (int i = 0; i < 12; i++, Thread.sleep(40)) frame(0f);
        screen.mouseClicked((screen.width - 244) / 2f + 18, (screen.height - 300) / 2f + 57, 0); // the first cell
        say("the storage screen lists " + StorageTracker.INSTANCE.aggregate(MC.level.dimension().identifier()).stream().map(stored -> name(stored.stack())).toList()
                + "; a click on it highlights " + name(new ItemStack(StorageTrackerModule.INSTANCE.getHighlightItem())));
        MC.gui.setScreen(null);
    }

    /** The sort button over a chest sorts it by the preset, a few clicks a tick. */
    private static void sorter() {
        if (!InventorySortModule.INSTANCE.isEnabled()) InventorySortModule.INSTANCE.toggle();
        ItemStack[] slots = new ItemStack[27];
        Arrays.fill(slots, ItemStack.EMPTY);
        var items = List.of(Items.SUGAR, Items.IRON_BLOCK, Items.SNOWBALL, Items.IRON_SWORD, Items.SNOWBALL, Items.GLOW_BERRIES);
        for (int i = 0; i < items.size(); i++) slots[i * 2] = new ItemStack(items.get(i), 3 + i);
        ChestMenu menu = new ChestMenu(7, MC.player.getInventory(), new Container() {
            public int getContainerSize() { return slots.length; }
            public ItemStack getItem(int slot) { return slots[slot]; }
            public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
        });
        MC.player.containerMenu = menu;
        AbstractContainerScreen<ChestMenu> screen = new AbstractContainerScreen<>(menu);
        MC.gui.setScreen(screen);
        frame(0f);
        HandledScreenAccessor panel = (HandledScreenAccessor) screen; // the button sits 4 above the panel's top right corner
        MC.mouseHandler.setPosition((panel.getX() + 169) * MC.getWindow().getGuiScale(), (Math.max(2, panel.getY() - 18) + 7) * MC.getWindow().getGuiScale());
        MC.mouseHandler.onButton(0, new MouseButtonInfo(0, 0), 1);
        int ticks = 0;
        for (; ticks < 100 && InventorySortModule.INSTANCE.isSorting(); ticks++) MC.tick();
        say("a click on the chest's sort button sorted it in " + ticks + " ticks: "
                + Arrays.stream(slots).filter(stack -> !stack.isEmpty()).map(stack -> stack.getCount() + " " + name(stack)).toList());
        MC.gui.setScreen(null);
    }

    /** Hungry, with food in the inventory, the inventory screen shows the planned eating order. */
    private static void foodPlanner() {
        Inventory inventory = MC.player.getInventory();
        MC.player.getFoodData().setFoodLevel(10);
        inventory.setItem(9, new ItemStack(Items.GLOW_BERRIES, 8));
        inventory.setItem(10, new ItemStack(Items.CHORUS_FRUIT, 2));
        inventory.setItem(11, new ItemStack(Items.DRIED_KELP, 16));
        MC.gui.setScreen(new InventoryScreen(MC.player));
        drawn();
        frame(0f);
        List<FoodPlanner.Candidate> food = IntStream.range(9, 12).mapToObj(slot -> new FoodPlanner.Candidate(slot, inventory.getItem(slot),
                FoodMath.propertiesOf(inventory.getItem(slot)), inventory.getItem(slot).getCount())).toList();
        say("at food 10 the planner eats " + FoodPlanner.plan(10, MC.player.getFoodData().getSaturationLevel(), food).steps().stream()
                .map(step -> name(inventory.getItem(step.slotIndex()))).toList() + "; the inventory with its eating order: " + drawn());
        MC.gui.setScreen(null);
    }

    private static String name(ItemStack stack) {
        return stack.getItem().getDescriptionId().replaceAll(".*\\.", "");
    }

    /** After /ah, a chest titled as an auction page is scanned and the helper draws its prices. */
    private static void auction() {
        Inventory listing = new Inventory();
        int[] prices = {160, 400, 100};
        for (int i = 0; i < prices.length; i++) {
            listing.setItem(i, new ItemStack(Items.ENDER_PEARL, 16));
            listing.getItem(i).set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Price: $" + prices[i]))));
        }
        MC.gui.setScreen(new AbstractContainerScreen<>(new ChestMenu(8, MC.player.getInventory(), listing)) {
            @Override public Component getTitle() { return Component.literal("Аукцион 1/3"); }
        });
        drawn();
        frame(0f);
        String without = drawn();
        MC.connection.send(new ServerboundChatCommandPacket("ah")); // the chat's /ah, sent to the server
        frame(0f);
        say("an auction page of 3 lots before /ah: " + without + "; after /ah, with the helper's prices: " + drawn());
        MC.gui.setScreen(null);
    }

    /** With chat open, the Information element is dragged to a new place, which the module saves. */
    private static void hudDrag() {
        MultiSelectSetting elements = setting(InterfaceModule.INSTANCE, "Elements");
        JsonObject shown = new JsonObject();
        elements.save(shown);
        elements.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Information")));
        MC.gui.setScreen(new ChatScreen());
        frame(0f);
        JsonObject before = InterfaceModule.INSTANCE.save().getAsJsonObject("HudElements").getAsJsonObject("Information");
        float x = before.get("offsetX").getAsFloat(), y = before.get("offsetY").getAsFloat(), scale = InterfaceModule.hudScale();
        MC.mouseHandler.setPosition(x * scale, y * scale); // window pixels
        MC.mouseHandler.onButton(0, new MouseButtonInfo(0, 0), 1);
        MC.mouseHandler.setPosition((x + 150) * scale, (y + 60) * scale);
        frame(0f);
        MC.mouseHandler.onButton(0, new MouseButtonInfo(0, 0), 0);
        JsonObject after = InterfaceModule.INSTANCE.save().getAsJsonObject("HudElements").getAsJsonObject("Information");
        say("dragged the Information element in chat from " + x + "," + y + " to " + after.get("offsetX") + "," + after.get("offsetY"));
        elements.load(shown);
        MC.gui.setScreen(null);
    }

    @SuppressWarnings("unchecked")
    private static void miniGame() throws InterruptedException {
        MiniGameService.startBotGame(GameKind.CHESS);
        MiniGameService.openTable(); // the game plays on while its table is the open screen, a tick at a time
        GameSession<ChessView, ChessMove> session = (GameSession<ChessView, ChessMove>) MiniGameService.session();
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) MC.tick();
        int[] before = session.view().board();
        ChessMove move = session.view().position().legalMoves().getFirst();
        session.submit(move);
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) MC.tick();
        int[] after = session.view().board();
        long changed = IntStream.range(0, 64).filter(square -> before[square] != after[square]).count();
        say("chess against the " + session.opponentName() + ": I played " + square(move.from()) + "-" + square(move.to())
                + ", it answered (" + changed + " squares changed since my turn); my turn again: " + session.view().myTurn());
        MiniGameService.leave();
        MC.gui.setScreen(null);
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

    /** One frame of the host: GameRenderer.render, then the tasks queued for the client thread. */
    static void frame(float partialTick) {
        MC.getDeltaTracker().setPartialTick(partialTick);
        MC.gameRenderer.render(MC.getDeltaTracker(), true);
        HUD_DRAWS.addAndGet(RenderPass.allDraws() - MC.gameRenderer.drawsAtFrameEnd); // what the hooks at the frame's end drew
        MC.runTasks();
    }

    /** What was drawn since the last call: the world's submits and GPU draws, and the GPU draws of the frame-end hooks (the HUD pass). */
    static String drawn() {
        long draws = RenderPass.allDraws(), hud = HUD_DRAWS.getAndSet(0), submitted = MC.gameRenderer.getSubmitNodeStorage().submits();
        String text = "world " + (submitted - submits) + " submits and " + (draws - gpuDraws - hud) + " GPU draws, HUD " + hud + " GPU draws";
        gpuDraws = draws;
        submits = submitted;
        return text;
    }

    /** A key pressed and let go. */
    static void key(int key) {
        key(key, 0);
    }

    static void key(int key, int modifiers) {
        press(key, GLFW.GLFW_PRESS, modifiers);
        press(key, GLFW.GLFW_RELEASE, modifiers);
    }

    /** A key press (GLFW_PRESS) or release from the window. */
    static void press(int key, int action, int modifiers) {
        MC.keyboardHandler.keyPress(MC.getWindow().handle(), action, new KeyEvent(key, 0, modifiers));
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

    /** A module's setting of that name, of the kind the caller takes. */
    @SuppressWarnings("unchecked")
    static <T extends Setting> T setting(Module module, String name) {
        return (T) module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
    }

    /** What the last frame's GUI drew. */
    static List<GuiGraphicsExtractor.Element> elements() {
        return MC.gameRenderer.gameRenderState().guiRenderState.elements().stream().map(e -> (GuiGraphicsExtractor.Element) e).toList();
    }

    /** A field of the mod's own state that the host cannot otherwise see, such as where a page laid out what it drew. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Alex, who stands in the level from the join on. */
    static RemotePlayer alex() {
        return (RemotePlayer) MC.level.players().stream().filter(p -> p.getScoreboardName().equals("Alex")).findFirst().orElseThrow();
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
