package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.Evolution;
import evo.example.ExampleHost;
import evo.example.ExampleJobs;
import evo.example.ExampleMends;
import evo.render.EvoRenderTypes;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.base.modules.impl.misc.AutoReissueModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.Setting;
import evo.systems.schematic.SchematicManager;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The swing preset, the armour tint, a manual reissue, old waypoints and ghost faces, each through the host's own path. */
class MendsJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void aSwingPresetMovesTheHeldItemOverTheSwing() throws Throwable {
        host.run("swingPreset");
    }

    @Test
    void aWornPieceIsTintedByItsDurability() throws Throwable {
        host.run("armourDurability");
    }

    @Test
    void aReissueButtonClickedByHandStartsItsCooldown() throws Throwable {
        host.run("manualReissue");
    }

    @Test
    void anOldFormSaveLoadsItsWaypoints() throws Throwable {
        host.run("legacyWaypoints");
    }

    @Test
    void neighbouringGhostBlocksHideTheFacesBetweenThem() throws Throwable {
        host.run("ghostFaces");
    }

    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static RemotePlayer alex;

        public static void main(String[] args) {
            alex = ExampleHost.startInWorld();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Setting> T setting(Module module, String name) {
            return (T) module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
        }

        private static Matrix4f heldItemPose() {
            frame();
            return new Matrix4f(MC.gameRenderer.getSubmitNodeStorage().itemPose(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
        }

        public static void swingPreset() {
            MC.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            InHost.<ModeSetting>setting(SwingAnimationModule.INSTANCE, "Animation").set("Shift");
            List<Matrix4f> plain = swingPoses();
            SwingAnimationModule.INSTANCE.setToggled(true);
            List<Matrix4f> preset = swingPoses();
            SwingAnimationModule.INSTANCE.setToggled(false);
            MC.player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            assertNotEquals(plain.getLast(), preset.getLast(), "the preset's pose in place of the plain swing's, two ticks in");
            assertNotEquals(preset.getFirst(), preset.getLast(), "the preset follows the swing");
        }

        /** The held item's pose as a swing starts and two ticks into it; the swing then plays out. */
        private static List<Matrix4f> swingPoses() {
            MC.player.swing(InteractionHand.MAIN_HAND);
            Matrix4f start = heldItemPose();
            MC.tick();
            MC.tick();
            Matrix4f later = heldItemPose();
            for (int tick = 0; tick < 10; tick++) MC.tick();
            return List.of(start, later);
        }

        private static int armourColour() {
            frame();
            return MC.gameRenderer.getSubmitNodeStorage().modelSubmits().stream()
                    .filter(s -> s.state() instanceof EntityRenderState state && state.id == alex.getId())
                    .filter(s -> s.renderType().toString().equals("armor_cutout_no_cull")).mapToInt(s -> s.tintedColor()).findFirst().orElseThrow();
        }

        public static void armourDurability() {
            ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
            alex.setItemSlot(EquipmentSlot.CHEST, chestplate);
            ArmorColorModule armour = ArmorColorModule.INSTANCE;
            armour.setToggled(true);
            armour.colorMode.set("Steps");
            armour.pulse.setEnabled(false);
            int fresh = armourColour();
            chestplate.setDamageValue(200); // a sixth of 240 left
            int worn = armourColour();
            armour.setToggled(false);
            alex.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            assertEquals(0xFF5DFF7A, fresh); // the Full Color
            assertEquals(0xFFFF4C4C, worn); // the Broken Color
        }

        public static void manualReissue() {
            ExampleMends.Reissue reissue = ExampleMends.reissue();
            AutoReissueModule.INSTANCE.setToggled(false);
            assertTrue(reissue.carried().is(Items.CLOCK) && reissue.sent() instanceof ServerboundContainerClickPacket,
                    "the click picked up the button and went to the server");
            assertTrue(reissue.after() > reissue.before(), reissue.after() + " > " + reissue.before());
        }

        public static void legacyWaypoints() throws IOException {
            Files.writeString(new File(ConfigManager.DIRECTORY, "old." + Evolution.NAME.toLowerCase()).toPath(), """
                    {"Modules": {"Waypoints": {"Enabled": true, "Waypoints": [{"name": "Old Home", "dimension": "minecraft:overworld", "x": 10, "y": 64, "z": -5}]}}}
                    """);
            MC.connection.sendChat(".config load old");
            assertEquals(List.of("Old Home"), WaypointStore.getInstance().own().stream().map(Waypoint::name).toList());
        }

        public static void ghostFaces() throws Exception {
            ExampleJobs.writeSponge("row.schem", "minecraft:stone", "minecraft:torch");
            MC.level.setBlock(new BlockPos(3, 63, -3), Blocks.STONE.defaultBlockState(), 3); // the ground under the build: its chunk is loaded
            SchematicsModule.INSTANCE.setToggled(true);
            MC.connection.sendChat(".schem load row.schem");
            for (int i = 0; i < 100 && SchematicManager.INSTANCE.isLoading(); i++, Thread.sleep(20)) MC.runTasks();
            MC.runTasks();
            MC.connection.sendChat(".schem place 3 64 -3");
            for (int i = 0; i < 100 && SchematicManager.INSTANCE.getScan().getMissingCount() < 2; i++, Thread.sleep(20)) MC.tick();
            Thread.sleep(450); // the ghosts have faded in
            frame();
            int on = MC.gameRenderer.getFeatureRenderDispatcher().vertexCount(EvoRenderTypes.positionColor());
            SchematicsModule.INSTANCE.setToggled(false);
            frame();
            int off = MC.gameRenderer.getFeatureRenderDispatcher().vertexCount(EvoRenderTypes.positionColor());
            SchematicManager.INSTANCE.clear();
            assertEquals(11 * 4, on - off); // a stone and a torch side by side: 12 faces less the torch's against the full solid stone
        }
    }
}
