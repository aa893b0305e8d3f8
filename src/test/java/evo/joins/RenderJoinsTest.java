package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.example.ExampleHost;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.combat.HitBoxModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.ChamsModule;
import evo.systems.base.modules.impl.render.DynamicLightsModule;
import evo.systems.base.modules.impl.render.MotionBlurModule;
import evo.systems.base.modules.impl.render.NameTagsModule;
import evo.systems.base.modules.impl.render.OptimizationModule;
import evo.systems.base.modules.impl.render.PlaceAnimationModule;
import evo.systems.base.modules.impl.render.TrailsModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.modules.settings.Setting;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.social.TierServer;

/**
 * The render modules' joins to the host's frame and renderers (what a player's or a dropped item's renderer submits, and
 * what the frame draws), each through the stand-in host's own method with the mixins applied.
 */
class RenderJoinsTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
    }

    @Test
    void motionBlurRunsAtTheEndOfTheLevelPass() throws Throwable {
        host.run("motionBlur");
    }

    @Test
    void dynamicLightBrightensTheBlockLightOfAPosition() throws Throwable {
        host.run("dynamicLights");
    }

    @Test
    void lightingReplacesTheBrightnessOfTheLightmapWhileSelected() throws Throwable {
        host.run("worldLighting");
    }

    @Test
    void placedBlockSlidesInOutsideTheBlockPass() throws Throwable {
        host.run("placeAnimation");
    }

    @Test
    void showcaseFlightLeavesOutSkyAndCloudsAndDrawsThePlayer() throws Throwable {
        host.run("showcase");
    }

    @Test
    void armourLayerTakesArmorColorsTint() throws Throwable {
        host.run("armorColor");
    }

    @Test
    void vanillaNameTagShowsTierAndLineBelow() throws Throwable {
        host.run("vanillaNameTags");
    }

    @Test
    void farPlayersAndItemsAreSubmittedLighter() throws Throwable {
        host.run("optimization");
    }

    @Test
    void chamsMaskDrawsTheTargetsModelsInTheFrame() throws Throwable {
        host.run("chams");
    }

    @Test
    void trailLinesAreDrawnWithFillOffWhateverFillTypeHolds() throws Throwable {
        host.run("trails");
    }

    @Test
    void hitBoxWithOutlineOffDrawsNoBoxLinesBesideTheEyeLine() throws Throwable {
        host.run("hitBox");
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static RemotePlayer alex;

        public static void main(String[] args) {
            alex = ExampleHost.startInWorld();
            Camera camera = MC.gameRenderer.mainCamera();
            camera.setup(MC.player.getEyePosition(), 0f, 0f);
            MC.getEntityRenderDispatcher().camera = camera;
            MC.player.snapTo(0.5, 64, -2.5, 0f, 10f);
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) MC.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            for (int y = 64; y <= 68; y++) for (int x = 0; x <= 1; x++) for (int z = 2; z <= 3; z++) {
                MC.level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3); // a tower ahead, for the showcase
            }
        }

        private static void frame() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
        }

        private static void hold(Item item) {
            MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(item));
        }

        public static void motionBlur() {
            MotionBlurModule blur = MotionBlurModule.INSTANCE;
            blur.mode.set("Blend");
            long before = RenderPass.draws("evolution_motionblur");
            frame();
            assertEquals(before, RenderPass.draws("evolution_motionblur"));
            blur.setToggled(true);
            frame();
            blur.setToggled(false);
            assertEquals(before + 1, RenderPass.draws("evolution_motionblur"));
        }

        public static void dynamicLights() {
            hold(Items.GLOW_BERRIES);
            DynamicLightsModule.INSTANCE.setToggled(true);
            MC.tick();
            int lit = LightCoordsUtil.getLightCoords(MC.level, MC.player.blockPosition());
            DynamicLightsModule.INSTANCE.setToggled(false);
            hold(Items.AIR);
            assertEquals(15 << 20 | 14 << 4, lit); // the sky light stays, the block light is the glow berries' 14
            assertEquals(15 << 20, LightCoordsUtil.getLightCoords(MC.level, MC.player.blockPosition()));
        }

        public static void worldLighting() {
            WorldTweaksModule tweaks = WorldTweaksModule.INSTANCE;
            LightTexture lightmap = MC.gameRenderer.lightTexture();
            MC.level.skyDarken = 11;
            tweaks.setToggled(true);
            tweaks.modeSetting.getBooleanSettings().forEach(value -> value.setEnabled(value.getName().equals("Lighting")));
            int[] shades = new int[3];
            for (int i = 0; i < 2; i++) {
                tweaks.brightSetting.setCurrent(1 - i);
                lightmap.updateLightTexture(0f);
                shades[i] = lightmap.getPixel(15 << 20) & 0xFF;
            }
            tweaks.modeSetting.get(0).setEnabled(false);
            lightmap.updateLightTexture(0f);
            shades[2] = lightmap.getPixel(15 << 20) & 0xFF; // the game's brightness 0.5
            tweaks.setToggled(false);
            MC.level.skyDarken = 0;
            assertTrue(shades[0] > shades[2] && shades[2] > shades[1], java.util.Arrays.toString(shades));
        }

        public static void placeAnimation() {
            PlaceAnimationModule.INSTANCE.setToggled(true);
            hold(Items.IRON_BLOCK);
            frame();
            int before = MC.levelRenderer.terrainBlocks;
            assertEquals(InteractionResult.SUCCESS, place(new BlockPos(1, 64, 0)));
            frame();
            assertEquals(before, MC.levelRenderer.terrainBlocks); // the placed block slides in as a moving copy
            for (int tick = 0; tick < 3; tick++) MC.tick(); // Duration 3
            frame();
            assertEquals(before + 1, MC.levelRenderer.terrainBlocks);

            hold(Items.CHEST);
            BlockPos chest = new BlockPos(-1, 64, 0);
            place(chest);
            frame();
            double off = MC.levelRenderer.blockEntityRenderDispatcher.submittedBoxes.get(chest).getCenter().distanceTo(Vec3.atCenterOf(chest));
            for (int tick = 0; tick < 3; tick++) MC.tick(); // Duration 3: finished, still posed in its grace ticks
            frame();
            Vec3 finished = MC.levelRenderer.blockEntityRenderDispatcher.submittedBoxes.get(chest).getCenter();
            for (int tick = 0; tick < 2; tick++) MC.tick(); // past the grace ticks: no longer posed
            frame();
            double landed = finished.distanceTo(MC.levelRenderer.blockEntityRenderDispatcher.submittedBoxes.get(chest).getCenter());
            PlaceAnimationModule.INSTANCE.setToggled(false);
            assertTrue(off > 0.1, "the chest is posed off its spot: " + off);
            assertTrue(landed < 0.01, "a finished animation holds the chest at rest: " + landed);
        }

        private static InteractionResult place(BlockPos pos) {
            BlockPos floor = pos.below();
            return MC.gameMode.useItemOn(MC.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        }

        public static void showcase() {
            ShowcaseModule showcase = ShowcaseModule.INSTANCE;
            setting(showcase, "Record").setEnabled(false);
            setting(showcase, "No Sky").setEnabled(true);
            setting(showcase, "Show Player").setEnabled(true);
            frame();
            assertEquals(List.of("sky", "main", "clouds", "weather"), MC.levelRenderer.framePasses);
            assertEquals(1, MC.levelRenderer.visibleEntityCount); // Alex; Steve is in first person
            MC.currentServer = new ServerData("HolyWorld", "play.holyworld.test", ServerData.Type.OTHER); // where the showcase may run
            MC.tick(); // the host's tick, where the modules learn the server
            showcase.setToggled(true);
            frame();
            showcase.setToggled(false);
            assertEquals(List.of("main", "weather"), MC.levelRenderer.framePasses);
            assertEquals(2, MC.levelRenderer.visibleEntityCount); // Steve too
        }

        private static BooleanSetting setting(Module module, String name) {
            return (BooleanSetting) module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
        }

        public static void armorColor() {
            alex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            assertEquals(-1, armourColour());
            ArmorColorModule.INSTANCE.setToggled(true);
            assertEquals(0xFF5DFF7A, armourColour()); // unworn armour: the Full Color
            ArmorColorModule.INSTANCE.strength.setCurrent(0.5f);
            assertEquals(0xFFAEFFBD, armourColour()); // halfway from white
            ArmorColorModule.INSTANCE.setToggled(false);
            alex.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }

        private static int armourColour() {
            return submits(alex, MC.getEntityRenderDispatcher().getPlayerRenderer(alex)).stream()
                    .filter(call -> call.is("submitModel") && call.args()[3].toString().equals("armor_cutout_no_cull"))
                    .mapToInt(call -> (int) call.args()[6]).findFirst().orElseThrow();
        }

        public static void vanillaNameTags() throws Exception {
            try (TierServer tiers = TierServer.start()) {
                System.setProperty("evo.tiers.url", tiers.url());
                tiers.rank(alex.getUUID(), "sword", 2, 1, false, 0, 0);
                NameTagsModule.INSTANCE.setToggled(true);
                assertEquals(List.of("Alex"), nameTags()); // the Custom style draws its own panel
                setting(NameTagsModule.INSTANCE, "Style", ModeSetting.class).set("Vanilla");
                List<String> tags = nameTags();
                for (int i = 0; i < 50 && tags.getLast().equals("Alex"); i++, Thread.sleep(100)) tags = nameTags();
                assertEquals(2, tags.size(), "the line below, then the name: " + tags);
                assertTrue(tags.getFirst().endsWith("0ms"), tags.getFirst());
                assertTrue(tags.getLast().matches("\\S+ \\| Alex"), tags.getLast());
                setting(NameTagsModule.INSTANCE, "Health", BooleanSetting.class).setEnabled(false);
                setting(NameTagsModule.INSTANCE, "Ping", BooleanSetting.class).setEnabled(false);
                assertEquals(1, nameTags().size());
            } finally {
                NameTagsModule.INSTANCE.setToggled(false);
            }
        }

        private static List<String> nameTags() {
            return submits(alex, MC.getEntityRenderDispatcher().getPlayerRenderer(alex)).stream().filter(call -> call.is("submitNameTag"))
                    .map(call -> ((Component) call.args()[3]).getString()).toList();
        }

        public static void optimization() {
            OptimizationModule lod = OptimizationModule.INSTANCE;
            alex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
            alex.snapTo(0.5, 64, 40.5, 180f, 0f);
            ItemEntity sword = new ItemEntity(MC.level, 0.5, 64, 12.5, new ItemStack(Items.IRON_SWORD));
            assertEquals(2, models(), "body and armour");
            assertEquals(66, swordQuads(sword), "faces and edge strips");
            lod.setToggled(true);
            assertEquals(1, models(), "40 blocks away: the body only");
            assertEquals(2, swordQuads(sword), "12 blocks away: the faces only");
            setting(lod, "Entity LOD Distance", NumberSetting.class).setCurrent(48f);
            setting(lod, "Item LOD Distance", NumberSetting.class).setCurrent(16f);
            assertEquals(2, models());
            assertEquals(66, swordQuads(sword));
            lod.setToggled(false);
            alex.snapTo(0.5, 64, 3.5, 180f, 0f);
            alex.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }

        public static void chams() {
            assertEquals(0, maskDraws());
            ChamsModule.INSTANCE.setToggled(true);
            assertEquals(1, maskDraws(), "Alex's body; Steve's own, the camera's, is not drawn");
            setting(ChamsModule.INSTANCE, "Targets", MultiSelectSetting.class).get(0).setEnabled(false);
            assertEquals(0, maskDraws(), "Players left out");
            ChamsModule.INSTANCE.setToggled(false);
        }

        public static void trails() {
            MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            TrailsModule.INSTANCE.setToggled(true);
            setting(TrailsModule.INSTANCE, "Fill type", ModeSetting.class).set("Shader");
            setting(TrailsModule.INSTANCE, "Fill", BooleanSetting.class).setEnabled(false);
            MC.gameRenderer.render(MC.getDeltaTracker(), true); // the trail's first point
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            long lines = MC.gameRenderer.getSubmitNodeStorage().customGeometrySubmits().stream()
                    .filter(type -> type.toString().equals("evolution_lines")).count();
            assertEquals(2, lines, "the trail's top and bottom edges");
            setting(TrailsModule.INSTANCE, "Fill", BooleanSetting.class).setEnabled(true);
            setting(TrailsModule.INSTANCE, "Fill type", ModeSetting.class).set("Normal");
            TrailsModule.INSTANCE.setToggled(false);
            MC.options.setCameraType(CameraType.FIRST_PERSON);
        }

        public static void hitBox() {
            HitBoxModule hitBox = HitBoxModule.INSTANCE;
            hitBox.setToggled(true);
            hitBox.targetSetting.get(0).setEnabled(true);
            hitBox.outlineSetting.setEnabled(false);
            hitBox.eyeLineSetting.setEnabled(true);
            hitBox.fillSetting.setEnabled(false);
            int eyeLine = hitBoxLineVertices();
            assertTrue(eyeLine > 0, "Alex's eye line");
            hitBox.fillSetting.setEnabled(true);
            assertEquals(eyeLine, hitBoxLineVertices(), "the fill's cached box brings no outline");
            hitBox.eyeLineSetting.setEnabled(false);
            hitBox.outlineSetting.setEnabled(true);
            hitBox.targetSetting.get(0).setEnabled(false);
            hitBox.setToggled(false);
        }

        /** The vertices of the line geometry HitBox submits in one frame of the host. */
        private static int hitBoxLineVertices() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            SubmitNodeStorage storage = MC.gameRenderer.getSubmitNodeStorage();
            int i = storage.customGeometrySubmits().indexOf(EvoRenderTypes.positionColorDepth());
            return i < 0 ? 0 : storage.customGeometryVertices().get(i).size();
        }

        /** Models drawn into the chams mask during one frame of the host. */
        private static long maskDraws() {
            long before = RenderPass.draws("evolution_chams_mask_reuse");
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            return RenderPass.draws("evolution_chams_mask_reuse") - before;
        }

        private static long models() {
            return submits(alex, MC.getEntityRenderDispatcher().getPlayerRenderer(alex)).stream().filter(call -> call.is("submitModel")).count();
        }

        @SuppressWarnings("unchecked")
        private static int swordQuads(ItemEntity sword) {
            return submits(sword, new ItemEntityRenderer()).stream().filter(call -> call.is("submitItem"))
                    .mapToInt(call -> ((List<Object>) call.args()[6]).size()).sum();
        }

        private record Call(String name, Object[] args) {
            boolean is(String method) {
                return name.equals(method);
            }
        }

        /** What the entity's renderer submits for one frame, in order. */
        private static <T extends Entity> List<Call> submits(T entity, EntityRenderer<? super T, ?> renderer) {
            List<Call> calls = new ArrayList<>();
            SubmitNodeCollector collector = (SubmitNodeCollector) Proxy.newProxyInstance(InHost.class.getClassLoader(),
                    new Class<?>[] {SubmitNodeCollector.class}, (self, method, args) -> {
                        if (method.getName().equals("order")) return self;
                        calls.add(new Call(method.getName(), args));
                        return null;
                    });
            submit(entity, renderer, collector);
            return calls;
        }

        private static <T extends Entity, S extends net.minecraft.client.renderer.entity.state.EntityRenderState> void submit(
                T entity, EntityRenderer<? super T, S> renderer, SubmitNodeCollector collector) {
            PoseStack pose = new PoseStack();
            Vec3 camera = MC.getEntityRenderDispatcher().camera.position();
            pose.translate(entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z);
            renderer.submit(renderer.createRenderState(entity, 0f), pose, collector, new CameraRenderState());
        }

        private static <T extends Setting> T setting(Module module, String name, Class<T> kind) {
            return kind.cast(module.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow());
        }
    }
}
