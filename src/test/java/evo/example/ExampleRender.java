package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.setting;
import static evo.example.ExampleHost.step;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderPass;

import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.ChamsModule;
import evo.systems.base.modules.impl.render.DynamicLightsModule;
import evo.systems.base.modules.impl.render.MotionBlurModule;
import evo.systems.base.modules.impl.render.NameTagsModule;
import evo.systems.base.modules.impl.render.OptimizationModule;
import evo.systems.base.modules.impl.render.PlaceAnimationModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The render modules' joins to the host's frame (motion blur, dynamic lights, world lighting, place animation, showcase sky
 * and player), and render modules seen in the host's frames: armour colour, vanilla name tags, entity and item LOD, the chams mask.
 */
final class ExampleRender {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleRender() {
    }

    static void run() {
        step("motion blur", ExampleRender::motionBlur);
        step("dynamic lights", ExampleRender::dynamicLights);
        step("world lighting", ExampleRender::worldLighting);
        step("place animation", ExampleRender::placeAnimation);
        step("showcase sky and player", ExampleRender::showcase);
        step("armour colour", () -> offThenOn(ArmorColorModule.INSTANCE, ExampleRender::armorColor));
        step("vanilla name tags", () -> offThenOn(NameTagsModule.INSTANCE, ExampleRender::vanillaNameTags));
        step("optimization", () -> offThenOn(OptimizationModule.INSTANCE, ExampleRender::optimization));
        step("chams", () -> offThenOn(ChamsModule.INSTANCE, ExampleRender::chams));
    }

    /** Steve stands still; the motion blur pass runs at the end of the level pass in Blend mode, not in Velocity mode. */
    private static void motionBlur() {
        MotionBlurModule blur = MotionBlurModule.INSTANCE;
        blur.setToggled(false);
        long off = blurDraws();
        blur.setToggled(true);
        blur.mode.set("Blend");
        long blend = blurDraws();
        blur.mode.set("Velocity");
        long velocity = blurDraws();
        say("motion blur passes in 5 frames of Steve standing still: off " + off + ", Blend " + blend + ", Velocity " + velocity);
    }

    private static long blurDraws() {
        long before = RenderPass.draws("evolution_motionblur");
        for (int i = 0; i < 5; i++) frame(0f);
        return RenderPass.draws("evolution_motionblur") - before;
    }

    /** Glow berries in Steve's hand light the floor he stands on, as the block model pass lights it. */
    private static void dynamicLights() {
        DynamicLightsModule lights = DynamicLightsModule.INSTANCE;
        ItemStack held = hold(Items.GLOW_BERRIES);
        lights.setToggled(false);
        int off = floorLight();
        lights.setToggled(true);
        int on = floorLight();
        lights.brightness.setCurrent(0.5f);
        int half = floorLight();
        lights.brightness.setCurrent(1f);
        hold(held.getItem());
        say("glow berries in Steve's hand: the brightest block light of the terrain is " + off + " with DynamicLights off, "
                + on + " on, " + half + " at Brightness 0.5");
    }

    private static int floorLight() {
        MC.tick();
        frame(0f);
        return MC.levelRenderer.brightestTerrainLight;
    }

    private static ItemStack hold(Item item) {
        int slot = MC.player.getInventory().getSelectedSlot();
        ItemStack was = MC.player.getInventory().getItem(slot);
        MC.player.getInventory().setItem(slot, new ItemStack(item));
        return was;
    }

    /** At night, the lightmap's shade for the open sky follows WorldTweaks' Lighting while it is selected. */
    private static void worldLighting() {
        WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
        JsonObject selected = new JsonObject();
        tweaks.modeSetting.save(selected);
        tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Lighting")));
        MC.level.skyDarken = 11;
        tweaks.setToggled(false);
        int game = skyShade();
        tweaks.setToggled(true);
        tweaks.brightSetting.setCurrent(1f);
        int bright = skyShade();
        tweaks.brightSetting.setCurrent(0f);
        int dark = skyShade();
        tweaks.brightSetting.setCurrent(1f);
        tweaks.modeSetting.load(selected);
        MC.level.skyDarken = 0;
        say("at night the lightmap's grey for the open sky: " + game + " at the game's brightness " + MC.options.gamma().get()
                + "; with WorldTweaks Lighting 1.0: " + bright + ", Lighting 0.0: " + dark);
    }

    private static int skyShade() {
        frame(0f);
        return MC.gameRenderer.lightTexture().getPixel(15 << 20) & 0xFF;
    }

    /**
     * Steve places iron blocks on the floor: while one slides in, the block pass leaves it out and the level submits its
     * moving copy; the Duration setting decides when it lands. A chest is posed in the block-entity pass, when Block
     * Entities is on.
     */
    private static void placeAnimation() {
        PlaceAnimationModule place = PlaceAnimationModule.INSTANCE;
        MC.player.snapTo(2.5, 64, -2.5, 0f, 0f);
        ItemStack held = hold(Items.IRON_BLOCK);
        List<String> landed = new ArrayList<>();
        for (int duration : new int[] {3, 8}) {
            ExampleHost.<NumberSetting>setting(place, "Duration").setCurrent(duration);
            BlockPos pos = new BlockPos(duration == 3 ? 2 : 3, 64, 0);
            frame(0f);
            int before = MC.levelRenderer.terrainBlocks;
            place(pos);
            long submits = frameSubmits();
            int sliding = MC.levelRenderer.terrainBlocks;
            int ticks = 0;
            for (; ticks < 20 && MC.levelRenderer.terrainBlocks == sliding; ticks++) {
                MC.tick();
                frame(0f);
            }
            for (int i = 0; i < 3; i++) MC.tick(); // the moving copy stays two ticks longer
            landed.add("Duration " + duration + ": " + before + " blocks drawn, " + sliding + " while it slides in (" + submits
                    + " submits a frame), " + MC.levelRenderer.terrainBlocks + " after " + ticks + " ticks (" + frameSubmits() + " submits)");
        }
        place.setToggled(false);
        frame(0f);
        int before = MC.levelRenderer.terrainBlocks;
        place(new BlockPos(1, 64, 0));
        frame(0f);
        landed.add("module off: " + before + " blocks drawn, " + MC.levelRenderer.terrainBlocks + " at once");
        place.setToggled(true);
        say("an iron block placed on the floor, " + landed);

        hold(Items.CHEST);
        List<String> chests = new ArrayList<>();
        for (boolean blockEntities : new boolean[] {true, false}) {
            ((BooleanSetting) setting(place, "Block Entities")).setEnabled(blockEntities);
            BlockPos pos = new BlockPos(blockEntities ? 4 : -1, 64, 0);
            place(pos);
            frame(0f);
            Vec3 center = MC.levelRenderer.blockEntityRenderDispatcher.submittedBoxes.get(pos).getCenter();
            chests.add(String.format("Block Entities %s: %.2f blocks", blockEntities ? "on" : "off", center.distanceTo(Vec3.atCenterOf(pos))));
        }
        ((BooleanSetting) setting(place, "Block Entities")).setEnabled(true);
        for (int i = 0; i < 10; i++) MC.tick();
        hold(held.getItem());
        say("a chest just placed is drawn off its spot in the block-entity pass by " + chests);
        for (BlockPos pos : List.of(new BlockPos(2, 64, 0), new BlockPos(3, 64, 0), new BlockPos(1, 64, 0), new BlockPos(4, 64, 0), new BlockPos(-1, 64, 0))) {
            MC.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            MC.level.blockEntities.remove(pos.asLong());
        }
    }

    private static long frameSubmits() {
        long before = MC.gameRenderer.getSubmitNodeStorage().submits();
        frame(0f);
        return MC.gameRenderer.getSubmitNodeStorage().submits() - before;
    }

    /** A right click with the held block on the top of the floor block below pos. */
    private static void place(BlockPos pos) {
        BlockPos floor = pos.below();
        MC.gameMode.useItemOn(MC.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
    }

    /** During the showcase flight the frame leaves out the sky with No Sky and the clouds, and draws Steve with Show Player. */
    private static void showcase() throws InterruptedException {
        ShowcaseModule showcase = ShowcaseModule.INSTANCE;
        MC.player.snapTo(0.5, 64, 1.5, 0f, 10f);
        BooleanSetting record = (BooleanSetting) setting(showcase, "Record"), noSky = (BooleanSetting) setting(showcase, "No Sky"),
                showPlayer = (BooleanSetting) setting(showcase, "Show Player");
        boolean recorded = record.isEnabled();
        record.setEnabled(false);
        frame(0f);
        List<String> frames = new ArrayList<>(List.of("standing: " + drawnLevel()));
        showcase.toggle();
        for (int i = 0; i < 20 && !showcase.isFlying(); i++, Thread.sleep(50)) MC.tick();
        for (boolean[] choice : new boolean[][] {{true, true}, {true, false}, {false, false}}) {
            noSky.setEnabled(choice[0]);
            showPlayer.setEnabled(choice[1]);
            MC.tick();
            frame(0f);
            frames.add("flying, No Sky " + choice[0] + ", Show Player " + choice[1] + ": " + (showcase.isFlying() ? drawnLevel() : "landed"));
        }
        if (showcase.isEnabled()) showcase.toggle();
        for (int i = 0; i < 20 && showcase.isEnabled(); i++, Thread.sleep(50)) MC.tick();
        record.setEnabled(recorded);
        MC.player.snapTo(0.5, 64, 1.5, 0f, 0f);
        say("showcase, the frame's passes and players drawn: " + frames);
    }

    private static String drawnLevel() {
        return MC.levelRenderer.framePasses + " with " + MC.levelRenderer.visibleEntityCount + " of " + MC.level.players().size() + " players";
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
