package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.example.ExampleHost;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.combat.HitBoxModule;
import evo.systems.base.modules.impl.render.ArmorColorModule;
import evo.systems.base.modules.impl.render.ChamsModule;
import evo.systems.base.modules.impl.render.NameTagsModule;
import evo.systems.base.modules.impl.render.OptimizationModule;
import evo.systems.base.modules.impl.render.TrailsModule;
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
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.social.TierServer;

/** Render modules joined to the host's renderers: what a player's or a dropped item's renderer submits, and what the frame draws. */
class RenderJoinsBTest {
    private static LaunchedHost host;

    @BeforeAll
    static void launch() throws Throwable {
        host = LaunchedHost.launch(InHost.class);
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

    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();
        private static RemotePlayer alex;

        public static void main(String[] args) {
            alex = ExampleHost.startInWorld();
            Camera camera = MC.gameRenderer.mainCamera();
            camera.setup(MC.player.getEyePosition(), 0f, 0f);
            MC.getEntityRenderDispatcher().camera = camera;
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
