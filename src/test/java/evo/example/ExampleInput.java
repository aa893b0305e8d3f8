package evo.example;

import static evo.example.ExampleHost.drawn;
import static evo.example.ExampleHost.elements;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.press;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.setting;
import static evo.example.ExampleHost.step;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.cosmetics.GraffitiModule;
import evo.systems.base.modules.impl.misc.AutoReissueModule;
import evo.systems.base.modules.impl.misc.AutoSprintModule;
import evo.systems.base.modules.impl.misc.NoRenderModule;
import evo.systems.base.modules.impl.misc.TotemSoundModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.client.screens.menu.ClickGuiLayout;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.cards.CardBase;
import evo.systems.graffiti.GraffitiStore;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** The jobs of input, packets, the HUD and chat, shown by the example host while in the world. */
public final class ExampleInput {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleInput() {
    }

    static void run() {
        step("auto sprint", ExampleInput::sprint);
        step("reissue cooldown", ExampleInput::reissue);
        step("boss bar", ExampleInput::bossBar);
        step("totem sound", ExampleInput::totemSound);
        step("command suggestions", ExampleInput::suggestions);
        step("configs page", ExampleInput::configsPage);
        step("graffiti erase", ExampleInput::graffitiErase);
        step("failed save", () -> type(".config save \"sub/dir\"")); // the configs folder has no sub folder to write into
    }

    private static void on(Module module, boolean on) {
        if (module.isEnabled() != on) module.toggle();
    }

    private static void type(String line) {
        say("typed " + line);
        MC.connection.sendChat(line);
    }

    /** The texts the last frame's GUI drew. */
    private static List<String> texts() {
        return elements().stream().map(GuiGraphicsExtractor.Element::what)
                .filter(what -> what.startsWith("text ")).map(what -> what.substring(5)).toList();
    }

    /** W held on a tick: with AutoSprint on, the player's tick finds the sprint key down and Steve sprints. */
    private static void sprint() {
        on(AutoSprintModule.INSTANCE, false);
        press(GLFW.GLFW_KEY_W, GLFW.GLFW_PRESS, 0);
        MC.tick();
        boolean without = MC.player.isSprinting();
        on(AutoSprintModule.INSTANCE, true);
        MC.tick();
        say("W held for a tick: Steve sprints with AutoSprint off: " + without + "; with it on: " + MC.player.isSprinting());
        press(GLFW.GLFW_KEY_W, GLFW.GLFW_RELEASE, 0);
        MC.tick();
    }

    /** On HolyWorld, the reissue button of a lot page is pressed, and its cooldown is drawn over it. */
    private static void reissue() throws InterruptedException {
        openLotPage();
        Thread.sleep(650); // the module waits for the page to settle before it clicks
        MC.tick();
        for (int i = 0; i < 3; i++) frame(0f); // the page has opened
        drawn();
        frame(0f);
        String shown = drawn();
        BooleanSetting overlay = (BooleanSetting) setting(AutoReissueModule.INSTANCE, "Cooldown overlay");
        overlay.setEnabled(false);
        frame(0f);
        overlay.setEnabled(true);
        say("a lot page with a reissue button, which the module pressed (" + MC.connection.getConnection().sentPackets().getLast()
                + "): with its cooldown drawn over the button " + shown + "; with the Cooldown overlay option off " + drawn());
        MC.gui.setScreen(null);
    }

    /** On HolyWorld with AutoReissue on, the server opens a lot page whose reissue button stands in the first slot. */
    public static void openLotPage() {
        MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER);
        AutoReissueModule.INSTANCE.setToggled(true);
        MC.tick(); // the module is available on this server from this tick on
        ItemStack button = new ItemStack(Items.CLOCK);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("§6Reissue lots"));
        ExampleScreens.openChest(button);
        MC.tick();
    }

    /** A boss bar the server adds is drawn, until NoRender's Boss bar option is ticked. */
    private static void bossBar() {
        on(NoRenderModule.INSTANCE, true);
        MC.connection.getConnection().channelRead0(new ClientboundBossEventPacket(UUID.randomUUID(), Component.literal("Wither Storm"), 0.6f));
        frame(0f);
        boolean shown = texts().contains("Wither Storm");
        MultiSelectSetting remove = (MultiSelectSetting) setting(NoRenderModule.INSTANCE, "Remove");
        remove.getValueByName("Boss bar").setEnabled(true);
        frame(0f);
        say("the server adds the boss bar Wither Storm: drawn " + shown + "; with NoRender's Boss bar ticked: drawn " + texts().contains("Wither Storm"));
    }

    /** The sounds a totem pop of Alex, reported by the server, plays. */
    private static List<String> totemPop() {
        List<SoundInstance> playing = MC.getSoundManager().playing();
        int before = playing.size();
        var alex = MC.level.players().stream().filter(player -> player.getScoreboardName().equals("Alex")).findFirst().orElseThrow();
        MC.connection.getConnection().channelRead0(new ClientboundEntityEventPacket(alex.getId(), (byte) 35));
        return playing.subList(before, playing.size()).stream().map(sound -> sound.getLocation().toString()).toList();
    }

    /** A totem pop the server reports plays the chosen sound in place of the vanilla one. */
    private static void totemSound() {
        on(TotemSoundModule.INSTANCE, false);
        List<String> vanilla = totemPop();
        on(TotemSoundModule.INSTANCE, true);
        say("Alex's totem pops: the sounds played " + vanilla + "; with TotemSound on (Whistle, vanilla muted): " + totemPop());
    }

    /** The chat screen lists the completions of what is typed after the prefix. */
    private static void suggestions() {
        type(".friend add Alex");
        ExampleHost.printChat();
        for (String text : List.of(".wa", ".friend remove ")) {
            MC.gui.setScreen(new ChatScreen());
            text.chars().forEach(c -> MC.keyboardHandler.charTyped(MC.getWindow().handle(), new CharacterEvent(c)));
            frame(0f);
            say("typed \"" + text + "\" in chat; the suggestions listed: " + texts().stream().filter(line -> !line.equals(text)).toList());
        }
        MC.gui.setScreen(null);
    }

    private static void click(ClickGuiScreen gui, double x, double y) {
        gui.mouseClicked(x, y, 0);
        gui.mouseReleased(x, y, 0);
    }

    private static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++, Thread.sleep(40)) frame(0f);
    }

    /** On the configs page, a config named on the Create Config card is created, then deleted from its own card; gives whether it was written, then gone. */
    public static List<Boolean> configsPage() throws InterruptedException {
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        MC.gui.setScreen(gui);
        gui.selectCategory(Category.CONFIGS);
        frames(25); // the cards slide in
        ClickGuiLayout layout = gui.getLayout();
        float x = layout.getContentX(), y = layout.getContentY(), header = CardBase.cardHeaderHeight();
        File file = new File(ConfigManager.DIRECTORY, "ladder_pvp.evolution");
        click(gui, x + 20, y + header + 10); // the name field of the first card
        "ladder_pvp".chars().forEach(c -> gui.charTyped((char) c, 0));
        click(gui, x + layout.moduleWidth(gui.getColumns()) - 35, y + header + 10); // its Create button
        boolean written = file.isFile();
        say("typed ladder_pvp on the Create Config card and clicked Create: the config is written " + written
                + "; the configs are " + Evolution.getInstance().getConfigManager().configNames());
        BoundsCache search = gui.getHeaderPanel().searchBarBounds;
        click(gui, search.x() + search.width() / 2, search.y() + search.height() / 2);
        "ladder".chars().forEach(c -> gui.charTyped((char) c, 0)); // leaves its card alone in the grid
        frames(25);
        click(gui, x + 10, y + 5); // its header lists Load, Save and Delete
        frames(25);
        for (float rowY = y + 150; rowY > y + header && file.isFile(); rowY -= 4) click(gui, x + 40, rowY); // up to its last row, Delete
        say("searched ladder, opened its card and clicked Delete: the config is gone " + !file.isFile()
                + "; the configs are " + Evolution.getInstance().getConfigManager().configNames());
        MC.gui.setScreen(null);
        return List.of(written, !file.isFile());
    }

    /** G held at the west wall and a right click erase the tag there; releasing G then sprays nothing in its place. */
    private static void graffitiErase() {
        on(GraffitiModule.INSTANCE, true);
        ((NumberSetting) setting(GraffitiModule.INSTANCE, "Cooldown")).setCurrent(0f); // sprays may follow each other at once
        MC.player.setYRot(90f);
        MC.player.setXRot(0f);
        String dimension = MC.level.dimension().identifier().toString();
        BlockPos wall = new BlockPos(-2, 65, 1);
        boolean tagged = GraffitiStore.getInstance().at(dimension, wall, Direction.EAST) != null;
        press(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS, 0);
        frame(1f); // the aim finds the wall and its tag
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(1, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(1, 0), GLFW.GLFW_RELEASE);
        frame(1f);
        press(GLFW.GLFW_KEY_G, GLFW.GLFW_RELEASE, 0);
        say("the west wall tagged: " + tagged + "; G held, a right click and G let go: it's tagged now: "
                + (GraffitiStore.getInstance().at(dimension, wall, Direction.EAST) != null));
    }
}
