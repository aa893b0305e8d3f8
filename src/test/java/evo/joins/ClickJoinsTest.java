package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.example.ExampleHost;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.base.modules.impl.render.EnchantGlintModule;
import evo.systems.cosmetic.melee.MeleeModelLoader;
import evo.systems.cosmetic.melee.MeleeSkinCatalog;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;

import java.util.List;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs of the mod's mixins on the stand-in host's clicks over the world, held items in third person and enchanted items, with the mixins applied. */
public class ClickJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void aLeftClickSwingsNoArmWhileTheCameraGearIsHeld() throws Throwable {
        host.run("attackHeldBack");
    }

    @Test
    void aMeleeSkinTakesTheHeldSwordsPlaceInThirdPerson() throws Throwable {
        host.run("meleeSkinInHand");
    }

    @Test
    void enchantGlintSwapsTheGlintOfEnchantedArmourAndItems() throws Throwable {
        host.run("glint");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        /** Whether a left click over the world and the next tick swing Steve's arm; lets the swing end. */
        public static boolean swings() {
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
            MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
            MC.tick();
            boolean swung = MC.player.swinging;
            for (int i = 0; i < 20 && MC.player.swinging; i++) MC.tick();
            return swung;
        }

        public static void attackHeldBack() {
            CameraModule.INSTANCE.setToggled(true);
            MC.tick(); // the gear takes an empty hotbar slot
            MC.player.getInventory().setSelectedSlot(PhotoGearState.getInstance().slotOf(PhotoGear.CAMERA));
            boolean held = swings();
            CameraModule.INSTANCE.setToggled(false);
            MC.player.getInventory().setSelectedSlot(0);
            assertFalse(held);
            assertTrue(swings());
        }

        public static void meleeSkinInHand() throws InterruptedException {
            MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.IRON_SWORD));
            frame();
            int plain = MC.gameRenderer.getSubmitNodeStorage().itemSubmits().size();
            MeleeSkinCatalog.applyKey(MeleeSkinCatalog.all().get(0).getKey()); // turns the module on
            for (int i = 0; i < 100 && MeleeModelLoader.get(MeleeSkinCatalog.equipped()) == null; i++) Thread.sleep(20);
            frame();
            int skinned = MC.gameRenderer.getSubmitNodeStorage().itemSubmits().size();
            MeleeSkinCatalog.unequip();
            MeleeSkinsModule.INSTANCE.setToggled(false);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            MC.options.setCameraType(CameraType.FIRST_PERSON);
            assertEquals(1, plain);
            assertEquals(0, skinned);
        }

        public static void glint() {
            MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            ItemEnchantments enchanted = new ItemEnchantments(Map.of(new Holder.Reference<>(Enchantments.PROTECTION, new Enchantment()), 1));
            chestplate.set(DataComponents.ENCHANTMENTS, enchanted);
            sword.set(DataComponents.ENCHANTMENTS, enchanted);
            MC.player.setItemSlot(EquipmentSlot.CHEST, chestplate);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), sword);
            List<String> vanilla = glints();
            EnchantGlintModule.INSTANCE.setToggled(true);
            List<String> custom = glints();
            EnchantGlintModule.INSTANCE.setToggled(false);
            MC.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
            MC.options.setCameraType(CameraType.FIRST_PERSON);
            assertEquals(List.of("armor_entity_glint", "glint"), vanilla);
            assertEquals(List.of("evolution_glint_armor", "evolution_glint_item"), custom);
        }

        /** The glint render types of a frame: the armour's, then the held item's. */
        private static List<String> glints() {
            frame();
            var storage = MC.gameRenderer.getSubmitNodeStorage();
            return java.util.stream.Stream.concat(storage.modelSubmits().stream().map(submit -> submit.renderType().toString()).filter(type -> type.contains("glint")),
                    storage.itemGlintSubmits().stream().map(Object::toString)).toList();
        }
    }
}
