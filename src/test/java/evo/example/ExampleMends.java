package evo.example;

import static evo.example.ExampleHost.drawn;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.render.EvoRenderTypes;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.base.modules.impl.misc.AutoReissueModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.SpatialGUIModule;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.schematic.SchematicManager;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Mended jobs: a swing preset that moves, armour tinted by durability, a reissue by hand, old waypoints, ghost faces. */
final class ExampleMends {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleMends() {
    }

    static void run() {
        step("swing preset moving", ExampleMends::swing);
        step("armour durability", ExampleMends::armour);
        step("reissue by hand", ExampleMends::reissue);
        step("old waypoints", ExampleMends::waypoints);
        step("ghost faces", ExampleMends::ghosts);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Setting> T setting(Module module, String name) {
        return (T) module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Where the held sword's blade points in a frame at that partial tick. */
    private static String blade(float partialTick) {
        frame(partialTick);
        Vector3f up = MC.gameRenderer.getSubmitNodeStorage().itemPose(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND).transformDirection(new Vector3f(0, 1, 0));
        return String.format("(%.2f, %.2f, %.2f)", up.x, up.y, up.z);
    }

    /** Steve swings his sword with the Shift preset: the blade turns tick by tick. */
    private static void swing() {
        ItemStack held = MC.player.getItemInHand(InteractionHand.MAIN_HAND);
        MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.DIAMOND_SWORD));
        SwingAnimationModule module = SwingAnimationModule.INSTANCE;
        boolean was = module.isEnabled();
        module.setToggled(true);
        ModeSetting animation = setting(module, "Animation");
        animation.set("Shift");
        MC.player.swing(InteractionHand.MAIN_HAND);
        List<String> blades = new ArrayList<>(List.of(blade(1f)));
        for (int tick = 0; tick < 3; tick++) {
            MC.tick();
            blades.add(blade(1f));
        }
        say("Steve's sword swung with SwingAnimation's Shift preset, its blade at the swing's start and its next 3 ticks: " + blades);
        animation.set("Standard");
        module.setToggled(was);
        for (int i = 0; i < 10; i++) MC.tick(); // the swing ends
        MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), held);
    }

    private static AbstractClientPlayer alex() {
        return MC.level.players().stream().filter(p -> p.getScoreboardName().equals("Alex")).findFirst().orElseThrow();
    }

    private static String armourColour() {
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                .filter(s -> s.state() instanceof EntityRenderState state && state.id == alex().getId())
                .filter(s -> s.renderType().toString().equals("armor_cutout_no_cull"))
                .map(s -> Integer.toHexString(s.tintedColor())).findFirst().orElse("none");
    }

    /** The colour of Alex's chestplate new, half worn and with a sixth left, for a colour mode. */
    private static List<String> wear(ItemStack chestplate) {
        List<String> colours = new ArrayList<>();
        for (int damage : new int[] {0, 120, 200}) {
            chestplate.setDamageValue(damage);
            colours.add(armourColour());
        }
        return colours;
    }

    /** Alex's iron chestplate (240 durability) worn down: ArmorColor's tint follows it in Gradient and Steps, and pulses when low. */
    private static void armour() throws InterruptedException {
        ArmorColorModule armour = ArmorColorModule.INSTANCE;
        boolean was = armour.isEnabled(), pulse = armour.pulse.isEnabled(), players = armour.targets.get(0).isEnabled(), friends = armour.targets.get(1).isEnabled();
        float strength = armour.strength.getCurrent();
        ItemStack chest = alex().getItemBySlot(EquipmentSlot.CHEST), chestplate = new ItemStack(Items.IRON_CHESTPLATE);
        alex().setItemSlot(EquipmentSlot.CHEST, chestplate);
        armour.setToggled(true);
        armour.targets.get(0).setEnabled(true);
        armour.targets.get(1).setEnabled(true);
        armour.pulse.setEnabled(false);
        armour.strength.setCurrent(1f);
        List<String> gradient = wear(chestplate);
        armour.colorMode.set("Steps");
        List<String> steps = wear(chestplate);
        armour.pulse.setEnabled(true);
        String pulsed = armourColour();
        Thread.sleep(600);
        say("Alex's iron chestplate new, half worn and with a sixth left, with ArmorColor in Gradient: " + gradient + "; in Steps: " + steps
                + "; with Low Pulse, a sixth left: " + pulsed + ", 0.6 s later " + armourColour());
        armour.colorMode.set("Gradient");
        armour.pulse.setEnabled(pulse);
        armour.strength.setCurrent(strength);
        armour.targets.get(0).setEnabled(players);
        armour.targets.get(1).setEnabled(friends);
        armour.setToggled(was);
        alex().setItemSlot(EquipmentSlot.CHEST, chest);
    }

    /** With Auto click off, the player presses the reissue button himself; the server puts its page back, and the cooldown shows. */
    private static void reissue() {
        AutoReissueModule module = AutoReissueModule.INSTANCE;
        BooleanSetting autoClick = setting(module, "Auto click");
        autoClick.setEnabled(false);
        boolean spatial = SpatialGUIModule.INSTANCE.isEnabled();
        SpatialGUIModule.INSTANCE.setToggled(false); // the page is clicked in the window, not on a panel in the level
        ItemStack button = new ItemStack(Items.CLOCK);
        button.set(DataComponents.CUSTOM_NAME, Component.literal("§6Reissue lots"));
        ItemStack[] page = new ItemStack[27];
        Arrays.fill(page, ItemStack.EMPTY);
        page[13] = button;
        ChestMenu menu = new ChestMenu(10, MC.player.getInventory(), new Container() { // a click moves its items, as the host's menu does
            public int getContainerSize() { return page.length; }
            public ItemStack getItem(int slot) { return page[slot]; }
            public void setItem(int slot, ItemStack stack) { page[slot] = stack; }
        });
        MC.player.containerMenu = menu;
        AbstractContainerScreen<ChestMenu> screen = new AbstractContainerScreen<>(menu);
        MC.gui.setScreen(screen);
        MC.tick();
        frame(0f);
        drawn();
        frame(0f);
        String before = drawn();
        List<ItemStack> served = menu.slots.stream().map(Slot::getItem).toList();
        Slot slot = menu.slots.get(13);
        int scale = MC.getWindow().getGuiScale();
        MC.mouseHandler.setPosition((((HandledScreenAccessor) screen).getX() + slot.x + 8) * scale, (((HandledScreenAccessor) screen).getY() + slot.y + 8) * scale);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        String carried = menu.getCarried().toString();
        Object sent = MC.connection.getConnection().sentPackets().getLast();
        MC.connection.getConnection().channelRead0(new ClientboundContainerSetContentPacket(menu.containerId, 0, served, ItemStack.EMPTY)); // the server refuses the pickup
        MC.tick();
        frame(0f);
        drawn();
        frame(0f);
        say("a lot page with Auto click off: " + before + "; the reissue button clicked by hand goes onto the cursor (" + carried + ") and to the server ("
                + sent + "), which puts its page back; with the cooldown drawn over the button: " + drawn());
        MC.gui.setScreen(null);
        autoClick.setEnabled(true);
        SpatialGUIModule.INSTANCE.setToggled(spatial);
    }

    /** A config saved in the old form, the Waypoints module's points as a bare array, loaded from chat. */
    private static void waypoints() throws Exception {
        Files.writeString(new File(ConfigManager.DIRECTORY, "old-waypoints." + Evolution.NAME.toLowerCase()).toPath(), """
                {"Modules": {"Waypoints": {"Waypoints": [{"name": "Old Base", "dimension": "minecraft:overworld", "x": 120, "y": 70, "z": -40},
                                                         {"name": "Old Farm", "dimension": "minecraft:overworld", "x": -30, "y": 64, "z": 85}]}}}
                """);
        List<String> before = WaypointStore.getInstance().own().stream().map(Waypoint::name).toList();
        say("typed .config load old-waypoints");
        MC.connection.sendChat(".config load old-waypoints");
        say("waypoints in this world: " + before + " before; after loading a config of the old form: "
                + WaypointStore.getInstance().own().stream().map(w -> w.name() + " " + w.x() + " " + w.y() + " " + w.z()).toList());
    }

    private static int ghostVertices() {
        frame(0f);
        return MC.gameRenderer.getFeatureRenderDispatcher().vertexCount(EvoRenderTypes.positionColor());
    }

    /** The example schematic (stone, cobblestone, a torch) placed where nothing is built: a full solid ghost hides its neighbour's face against it. */
    private static void ghosts() throws InterruptedException {
        boolean was = SchematicsModule.INSTANCE.isEnabled();
        SchematicsModule.INSTANCE.setToggled(true);
        say("typed .schem place -3 64 6");
        MC.connection.sendChat(".schem place -3 64 6");
        for (int i = 0; i < 100 && SchematicManager.INSTANCE.getScan().getMissingCount() < 3; i++, Thread.sleep(20)) MC.tick();
        Thread.sleep(450); // the ghosts fade in
        int on = ghostVertices();
        SchematicsModule.INSTANCE.setToggled(false);
        int off = ghostVertices();
        say(SchematicManager.INSTANCE.getScan().getMissingCount() + " ghost blocks in a row are drawn with " + (on - off) / 4
                + " faces, of their 18: those against the stone and the cobblestone are hidden, the cobblestone's against the torch shows");
        SchematicsModule.INSTANCE.setToggled(was);
    }
}
