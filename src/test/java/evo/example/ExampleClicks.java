package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import evo.joins.ClickJoinsTest;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.base.modules.impl.render.EnchantGlintModule;
import evo.systems.cosmetic.melee.MeleeModelLoader;
import evo.systems.cosmetic.melee.MeleeSkinCatalog;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;
import evo.systems.photo.RemoteGearTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** The mixins' jobs on the host's clicks over the world (its attack and use keys), a player's held items in third person and enchanted items' glint. */
final class ExampleClicks {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleClicks() {
    }

    static void run() {
        step("attack held back", ExampleClicks::attack);
        step("held items in third person", ExampleClicks::handItems);
        step("enchantment glint", ExampleClicks::glint);
    }

    /** A left click over the world swings Steve's arm, unless the camera gear he holds takes the mouse. */
    private static void attack() {
        boolean was = CameraModule.INSTANCE.isEnabled();
        int selected = MC.player.getInventory().getSelectedSlot();
        List<ItemStack> hotbar = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            hotbar.add(MC.player.getInventory().getItem(slot));
            MC.player.getInventory().setItem(slot, ItemStack.EMPTY); // the gear takes an empty hotbar slot
        }
        CameraModule.INSTANCE.setToggled(true);
        MC.tick();
        MC.player.getInventory().setSelectedSlot(PhotoGearState.getInstance().slotOf(PhotoGear.CAMERA));
        boolean on = ClickJoinsTest.InHost.swings();
        CameraModule.INSTANCE.setToggled(false);
        boolean off = ClickJoinsTest.InHost.swings();
        say("a left click over the world with the camera gear in hand swings Steve's arm: " + off + " with Camera off; " + on + " with it on");
        CameraModule.INSTANCE.setToggled(was);
        for (int slot = 0; slot < 9; slot++) MC.player.getInventory().setItem(slot, hotbar.get(slot));
        MC.player.getInventory().setSelectedSlot(selected);
        MC.tick();
    }

    /** Steve's sword in third person gives way to his melee skin; Alex, known to hold the camera, has it in his empty hand. */
    private static void handItems() throws InterruptedException {
        CameraType view = MC.options.getCameraType();
        boolean melee = MeleeSkinsModule.INSTANCE.isEnabled(), camera = CameraModule.INSTANCE.isEnabled();
        ItemStack held = MC.player.getItemInHand(InteractionHand.MAIN_HAND);
        MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.IRON_SWORD));
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        MeleeSkinsModule.INSTANCE.setToggled(false);
        int plain = items(MC.player.getId());
        MeleeSkinCatalog.applyKey(MeleeSkinCatalog.all().get(0).getKey()); // turns the module on
        for (int i = 0; i < 100 && MeleeModelLoader.get(MeleeSkinCatalog.equipped()) == null; i++) Thread.sleep(20);
        int skinned = items(MC.player.getId());
        say("Steve's iron sword, drawn in third person: " + plain + " item submit(s) with Melee Skins off; with " + MeleeSkinCatalog.equippedKey()
                + " equipped " + skinned + ", the skin drawn in its place");
        MeleeSkinCatalog.unequip();
        MeleeSkinsModule.INSTANCE.setToggled(melee);
        MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), held);
        MC.options.setCameraType(view);
        RemotePlayer alex = alex();
        ItemStack alexHeld = alex.getItemInHand(InteractionHand.MAIN_HAND);
        alex.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        RemoteGearTracker.accept("Alex", PhotoGear.CAMERA, null);
        CameraModule.INSTANCE.setToggled(false);
        int without = geometry();
        CameraModule.INSTANCE.setToggled(true);
        int with = geometry();
        say("Alex, known to hold the camera, his hand empty: the frame's custom geometry submits " + without + " with Camera off; " + with + " with it on");
        RemoteGearTracker.accept("Alex", PhotoGear.NONE, null);
        alex.setItemSlot(EquipmentSlot.MAINHAND, alexHeld);
        CameraModule.INSTANCE.setToggled(camera);
    }

    /** Items a frame submits while the player is drawn. */
    private static int items(int id) {
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().itemSubmits().size();
    }

    private static int geometry() {
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().size();
    }

    /** Alex in an enchanted chestplate with an enchanted sword: the glint they are drawn with, the host's or EnchantGlint's. */
    private static void glint() {
        RemotePlayer alex = alex();
        boolean was = EnchantGlintModule.INSTANCE.isEnabled();
        ItemStack chest = alex.getItemBySlot(EquipmentSlot.CHEST), held = alex.getItemInHand(InteractionHand.MAIN_HAND);
        ItemEnchantments enchanted = new ItemEnchantments(Map.of(new Holder.Reference<>(Enchantments.PROTECTION, new Enchantment()), 4));
        ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE), sword = new ItemStack(Items.IRON_SWORD);
        chestplate.set(DataComponents.ENCHANTMENTS, enchanted);
        sword.set(DataComponents.ENCHANTMENTS, enchanted);
        alex.setItemSlot(EquipmentSlot.CHEST, chestplate);
        alex.setItemSlot(EquipmentSlot.MAINHAND, sword);
        EnchantGlintModule.INSTANCE.setToggled(false);
        List<String> off = glints(alex);
        EnchantGlintModule.INSTANCE.setToggled(true);
        say("Alex's enchanted chestplate and sword are drawn with the glint " + off + "; with EnchantGlint on " + glints(alex));
        EnchantGlintModule.INSTANCE.setToggled(was);
        alex.setItemSlot(EquipmentSlot.CHEST, chest);
        alex.setItemSlot(EquipmentSlot.MAINHAND, held);
    }

    /** The glint render types of a frame: the player's armour's, then the items'. */
    private static List<String> glints(RemotePlayer player) {
        frame(0f);
        SubmitNodeStorage storage = MC.gameRenderer.getSubmitNodeStorage();
        return Stream.concat(storage.modelSubmits().stream()
                        .filter(submit -> submit.state() instanceof EntityRenderState state && state.id == player.getId())
                        .map(submit -> submit.renderType().toString()).filter(type -> type.contains("glint")),
                storage.itemGlintSubmits().stream().map(Object::toString)).distinct().toList();
    }
}
