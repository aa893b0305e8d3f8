package evo.example;

import static evo.example.ExampleHost.elements;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.key;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import evo.mixin.HandledScreenAccessor;
import evo.systems.base.modules.impl.misc.ItemScrollerModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.base.modules.impl.render.FoodInfoModule;
import evo.systems.base.modules.impl.render.SpatialGUIModule;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** The container screen's jobs, each shown with its feature off and on. */
public final class ExampleScreens {
    private static final Minecraft MC = Minecraft.getInstance();
    private static AbstractContainerScreen<ChestMenu> screen;

    private ExampleScreens() {
    }

    static void run() {
        SpatialGUIModule.INSTANCE.setToggled(false); // so the chests below are drawn flat
        step("item swap", ExampleScreens::itemSwap);
        step("slot glow", ExampleScreens::slotGlow);
        step("food tooltip", ExampleScreens::foodTooltip);
        step("item scroller", ExampleScreens::itemScroller);
        step("storage scale", ExampleScreens::storageScale);
    }

    private static void itemSwap() {
        openChest(new ItemStack(Items.ENDER_PEARL, 16));
        BetterMinecraftModule.INSTANCE.setToggled(false);
        String off = pearlsAfterShiftClick();
        BetterMinecraftModule.INSTANCE.setToggled(true);
        String on = pearlsAfterShiftClick();
        say("a shift-click moves the chest's pearls to the inventory; the next frame draws them " + off + "; with Item Swap on " + on);
        MC.gui.setScreen(null);
    }

    /** Shift-clicks the pearls out of the chest's first slot, tells where the next frame draws them, and clicks them back. */
    private static String pearlsAfterShiftClick() {
        frame(0f);
        click(0, GLFW.GLFW_MOD_SHIFT);
        frame(0f);
        Slot to = screen.getMenu().slots.stream().filter(slot -> slot.index > 0 && slot.getItem().getItem() == Items.ENDER_PEARL).findFirst().orElseThrow();
        HandledScreenAccessor image = (HandledScreenAccessor) screen;
        GuiGraphicsExtractor.Element pearls = elements().stream().filter(e -> e.what().equals("item 16 minecraft:ender_pearl")).findFirst().orElseThrow();
        float x = pearls.pose().m20() - image.getX(), y = pearls.pose().m21() - image.getY();
        click(to.index, GLFW.GLFW_MOD_SHIFT);
        return x == 0 && y == 0 ? "in their new slot at " + to.x + ", " + to.y
                : String.format("at %.1f, %.1f, on their way from the old slot at 8, 18 to the new one at %d, %d", x, y, to.x, to.y);
    }

    private static void slotGlow() {
        MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where the storage tracker may run
        MC.tick();
        openChest(new ItemStack(Items.ELYTRA), new ItemStack(Items.ENDER_PEARL, 16));
        frame(0f);
        long on = elements().stream().filter(e -> e.what().contains("storage_glow")).count();
        StorageTrackerModule.INSTANCE.setToggled(false);
        frame(0f);
        long off = elements().stream().filter(e -> e.what().contains("storage_glow")).count();
        say("a chest with an elytra, the item picked on the storage screen: " + on + " slot glows over it; with the storage tracker off " + off);
        StorageTrackerModule.INSTANCE.setToggled(true);
        MC.gui.setScreen(null);
    }

    private static void foodTooltip() {
        openChest(new ItemStack(Items.ENDER_PEARL, 16), new ItemStack(Items.GLOW_BERRIES, 3));
        mouseOver(1);
        FoodInfoModule.INSTANCE.setToggled(false);
        frame(0f);
        List<String> off = tooltip();
        FoodInfoModule.INSTANCE.setToggled(true);
        frame(0f);
        say("the mouse over glow berries: the tooltip reads " + off + "; with FoodInfo on " + tooltip());
        MC.gui.setScreen(null);
    }

    private static void itemScroller() {
        ServerData before = MC.currentServer;
        MC.currentServer = new ServerData("AstrumMC", "play.astrummc.test", ServerData.Type.OTHER); // where ItemScroller may run
        MC.tick();
        for (boolean on : new boolean[] {false, true}) {
            ItemScrollerModule.INSTANCE.setToggled(on);
            ItemStack[] chest = openChest(new ItemStack(Items.ENDER_PEARL, 16), new ItemStack(Items.SNOWBALL, 16), new ItemStack(Items.SUGAR, 16));
            mouseOver(0);
            MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
            MC.tick();
            // Shift and the left button held on the snowballs, dragged over the sugar, let go.
            mouseOver(1);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, GLFW.GLFW_MOD_SHIFT), GLFW.GLFW_PRESS);
            mouseOver(2);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, GLFW.GLFW_MOD_SHIFT), GLFW.GLFW_RELEASE);
            for (int tick = 0; tick < 5; tick++) MC.tick();
            say("ItemScroller " + (on ? "on" : "off") + ": a scroll over 16 pearls and a Shift drag from the snowballs over the sugar leave the chest with "
                    + Arrays.stream(chest).filter(stack -> !stack.isEmpty()).map(ItemStack::toString).toList());
            MC.gui.setScreen(null);
        }
        MC.currentServer = before;
        MC.tick();
    }

    /** With BetterMinecraft's storage animation a chest scales open, and Escape shrinks it before it closes. */
    private static void storageScale() throws InterruptedException {
        BetterMinecraftModule.INSTANCE.setToggled(false);
        openChest(new ItemStack(Items.ENDER_PEARL, 16));
        frame(0f);
        float off = chestScale();
        key(GLFW.GLFW_KEY_ESCAPE);
        String closedOff = ExampleHost.screenName();
        BetterMinecraftModule.INSTANCE.setToggled(true);
        openChest(new ItemStack(Items.ENDER_PEARL, 16));
        frame(0f);
        float opening = chestScale();
        Thread.sleep((long) BetterMinecraftModule.INSTANCE.closeSmoothness.getCurrent()); // opened
        key(GLFW.GLFW_KEY_ESCAPE);
        Thread.sleep((long) BetterMinecraftModule.INSTANCE.closeSmoothness.getCurrent() / 2);
        frame(0f);
        float closing = chestScale();
        int ticks = 0;
        for (; ticks < 20 && MC.gui.screen() != null; ticks++, Thread.sleep(50)) MC.tick();
        say(String.format("a chest's first frame is drawn at scale %.2f with BetterMinecraft off, and Escape leaves %s open; on, at %.2f as it"
                + " opens, Escape shrinks it (%.2f halfway) and the host's ticks close it (%d ticks, then %s open)",
                off, closedOff, opening, closing, ticks, ExampleHost.screenName()));
    }

    /** The scale the last frame drew the chest's first item at (the HUD's chat is drawn before the screen). */
    private static float chestScale() {
        return elements().stream().filter(element -> element.what().startsWith("item ")).findFirst().orElseThrow().pose().m00();
    }

    /** Opens a chest of 27 slots holding these stacks first; gives its slots. */
    static ItemStack[] openChest(ItemStack... stacks) {
        ItemStack[] slots = new ItemStack[27];
        Arrays.fill(slots, ItemStack.EMPTY);
        System.arraycopy(stacks, 0, slots, 0, stacks.length);
        ChestMenu menu = new ChestMenu(9, MC.player.getInventory(), new Container() {
            public int getContainerSize() { return slots.length; }
            public ItemStack getItem(int slot) { return slots[slot]; }
            public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }
        });
        MC.player.containerMenu = menu;
        screen = new AbstractContainerScreen<>(menu);
        MC.gui.setScreen(screen);
        return slots;
    }

    /** The cursor moves over the middle of the open chest screen's slot. */
    public static void mouseOver(int slot) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) MC.gui.screen();
        HandledScreenAccessor image = (HandledScreenAccessor) screen;
        var at = screen.getMenu().slots.get(slot);
        int scale = MC.getWindow().getGuiScale();
        MC.mouseHandler.onMove(MC.getWindow().handle(), (image.getX() + at.x + 8) * scale, (image.getY() + at.y + 8) * scale);
    }

    /** A click of the left button on the open chest screen's slot, with these modifier keys. */
    public static void click(int slot, int modifiers) {
        mouseOver(slot);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, modifiers), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, modifiers), GLFW.GLFW_RELEASE);
    }

    private static List<String> tooltip() {
        return elements().stream().map(GuiGraphicsExtractor.Element::what).filter(what -> what.startsWith("tooltip "))
                .map(what -> what.substring("tooltip ".length())).toList();
    }
}
