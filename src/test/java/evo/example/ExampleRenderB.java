package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.mojang.blaze3d.systems.RenderPass;

import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.ChamsModule;
import evo.systems.base.modules.impl.render.NameTagsModule;
import evo.systems.base.modules.impl.render.OptimizationModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Render modules seen in the host's frames: armour colour, vanilla name tags, entity and item LOD, the chams mask. */
final class ExampleRenderB {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleRenderB() {
    }

    static void run() {
        step("armour colour", () -> offThenOn(ArmorColorModule.INSTANCE, ExampleRenderB::armorColor));
        step("vanilla name tags", () -> offThenOn(NameTagsModule.INSTANCE, ExampleRenderB::vanillaNameTags));
        step("optimization", () -> offThenOn(OptimizationModule.INSTANCE, ExampleRenderB::optimization));
        step("chams", () -> offThenOn(ChamsModule.INSTANCE, ExampleRenderB::chams));
    }

    /** Runs a job that starts with the module off and turns it on, then leaves the module as it was. */
    private static void offThenOn(Module module, Runnable job) {
        boolean was = module.isEnabled();
        module.setToggled(false);
        try {
            job.run();
        } finally {
            module.setToggled(was);
        }
    }

    private static SubmitNodeStorage submits() {
        return MC.gameRenderer.getSubmitNodeStorage();
    }

    /** The models the last frame submitted for Alex. */
    private static List<ModelFeatureRenderer.Submit<?>> alexModels() {
        return submits().modelSubmits().stream().filter(s -> s.state() instanceof EntityRenderState state && state.id == alex().getId()).toList();
    }

    /** The colour a frame draws Alex's chestplate in. */
    static String armourColour() {
        frame(0f);
        return alexModels().stream().filter(s -> s.renderType().toString().equals("armor_cutout_no_cull"))
                .map(s -> Integer.toHexString(s.tintedColor())).findFirst().orElse("none");
    }

    private static void armorColor() {
        alex().setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        String plain = armourColour();
        ArmorColorModule.INSTANCE.setToggled(true);
        MultiSelectSetting.Value friends = ArmorColorModule.INSTANCE.targets.get(1);
        boolean friendsWere = friends.isEnabled();
        friends.setEnabled(false);
        String notFriends = armourColour();
        friends.setEnabled(true); // Alex is a friend since ".friend add Alex" in chat
        String tinted = armourColour();
        ArmorColorModule.INSTANCE.strength.setCurrent(0.5f);
        say("Alex's iron chestplate is drawn in colour " + plain + "; with ArmorColor on: " + notFriends + " while Friends are not a target, "
                + tinted + " with them; at Strength 0.5: " + armourColour());
        ArmorColorModule.INSTANCE.strength.setCurrent(1f);
        friends.setEnabled(friendsWere);
    }

    private static List<String> nameTags() {
        frame(0f);
        return submits().nameTagSubmits().stream().map(Component::getString).toList();
    }

    private static void vanillaNameTags() {
        List<String> plain = nameTags();
        NameTagsModule.INSTANCE.setToggled(true);
        ExampleHost.<ModeSetting>setting(NameTagsModule.INSTANCE, "Style").set("Vanilla");
        List<String> vanilla = nameTags();
        ExampleHost.<BooleanSetting>setting(NameTagsModule.INSTANCE, "Ping").setEnabled(false);
        say("name tags drawn: " + plain + "; NameTags in Vanilla style (line below, then name): " + vanilla + "; without Ping: " + nameTags());
    }

    private static int swordQuads() {
        frame(0f);
        return submits().itemSubmits().stream().mapToInt(List::size).sum();
    }

    private static void optimization() {
        OptimizationModule lod = OptimizationModule.INSTANCE;
        alex().snapTo(0.5, 64, 40.5, 180f, 0f);
        ItemEntity sword = new ItemEntity(MC.level, 0.5, 64, 12.5, new ItemStack(Items.IRON_SWORD));
        MC.level.addEntity(sword);
        frame(0f);
        int models = alexModels().size(), quads = swordQuads();
        lod.setToggled(true);
        frame(0f);
        int farModels = alexModels().size(), farQuads = swordQuads();
        ExampleHost.<NumberSetting>setting(lod, "Entity LOD Distance").setCurrent(48f);
        ExampleHost.<NumberSetting>setting(lod, "Item LOD Distance").setCurrent(16f);
        frame(0f);
        say("Alex 40 blocks away is drawn with " + models + " models, a sword dropped 12 blocks away with " + quads + " quads; with Optimization on: "
                + farModels + " and " + farQuads + "; LOD distances 48 and 16: " + alexModels().size() + " and " + swordQuads());
        MC.level.entities.remove(sword);
        alex().snapTo(0.5, 64, 3.5, 180f, 0f);
    }

    /** Draws into the chams mask during one frame. */
    private static long maskDraws() {
        long before = RenderPass.draws("evolution_chams_mask_reuse");
        frame(0f);
        return RenderPass.draws("evolution_chams_mask_reuse") - before;
    }

    private static void chams() {
        long off = maskDraws();
        ChamsModule.INSTANCE.setToggled(true);
        long on = maskDraws();
        MultiSelectSetting targets = ExampleHost.<MultiSelectSetting>setting(ChamsModule.INSTANCE, "Targets");
        boolean players = targets.get(0).isEnabled(), friendsWere = targets.get(1).isEnabled();
        targets.get(0).setEnabled(false);
        long friends = maskDraws();
        targets.get(1).setEnabled(false);
        say("the players' models drawn into the chams mask: " + off + "; with Chams on: " + on + "; Targets without Players: " + friends
                + " (Alex, a friend); without Players and Friends: " + maskDraws());
        targets.get(0).setEnabled(players);
        targets.get(1).setEnabled(friendsWere);
        alex().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
    }
}
