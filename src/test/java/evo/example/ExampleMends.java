package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.setting;
import static evo.example.ExampleHost.step;

import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.base.modules.impl.misc.AutoReissueModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.schematic.SchematicManager;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/** A swing preset that moves, armour tinted by durability, a reissue by hand, old waypoints, ghost faces. */
public final class ExampleMends {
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

    /** Alex's iron chestplate (240 durability) with a sixth left: ArmorColor's tint in Gradient and in Steps, and pulsing when low. */
    private static void armour() throws InterruptedException {
        ArmorColorModule armour = ArmorColorModule.INSTANCE;
        boolean was = armour.isEnabled(), pulse = armour.pulse.isEnabled(), friends = armour.targets.get(1).isEnabled();
        ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
        chestplate.setDamageValue(200);
        alex().setItemSlot(EquipmentSlot.CHEST, chestplate);
        armour.setToggled(true);
        armour.targets.get(1).setEnabled(true); // Alex is a friend since ".friend add Alex" in chat
        armour.pulse.setEnabled(false);
        String gradient = ExampleRender.armourColour();
        armour.colorMode.set("Steps");
        String steps = ExampleRender.armourColour();
        armour.pulse.setEnabled(true);
        String pulsed = ExampleRender.armourColour();
        Thread.sleep(600);
        say("Alex's iron chestplate with a sixth left, with ArmorColor in Gradient: " + gradient + "; in Steps: " + steps
                + "; with Low Pulse: " + pulsed + ", 0.6 s later " + ExampleRender.armourColour());
        armour.colorMode.set("Gradient");
        armour.pulse.setEnabled(pulse);
        armour.targets.get(1).setEnabled(friends);
        armour.setToggled(was);
        alex().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
    }

    /** The draws of a frame of the lot page before and after the click, the button it picked up onto the cursor and what it sent. */
    public record Reissue(long before, long after, ItemStack carried, Object sent) {
    }

    /** With Auto click off, the player clicks the reissue button himself; the server puts its page back, and the cooldown shows. */
    public static Reissue reissue() {
        BooleanSetting autoClick = setting(AutoReissueModule.INSTANCE, "Auto click");
        autoClick.setEnabled(false);
        ExampleInput.openLotPage();
        AbstractContainerMenu page = MC.player.containerMenu;
        List<ItemStack> served = page.slots.stream().map(Slot::getItem).toList();
        long before = pageDraws();
        ExampleScreens.click(0, 0);
        ItemStack carried = page.getCarried().copy();
        Object sent = MC.connection.getConnection().sentPackets().getLast();
        MC.connection.getConnection().channelRead0(new ClientboundContainerSetContentPacket(page.containerId, 0, served, ItemStack.EMPTY)); // the server refuses the pickup
        long after = pageDraws();
        say("a lot page with Auto click off: " + before + " GPU draws a frame; the reissue button clicked by hand goes onto the cursor (" + carried
                + ") and to the server (" + sent + "), which puts its page back; with the cooldown drawn over the button: " + after + " GPU draws a frame");
        MC.gui.setScreen(null);
        autoClick.setEnabled(true);
        return new Reissue(before, after, carried, sent);
    }

    /** A tick and a frame of the open page, then the GPU draws of the next frame. */
    private static long pageDraws() {
        MC.tick();
        frame(0f);
        long draws = RenderPass.allDraws();
        frame(0f);
        return RenderPass.allDraws() - draws;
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
