package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import evo.example.ExampleHost;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.render.DynamicLightsModule;
import evo.systems.base.modules.impl.render.MotionBlurModule;
import evo.systems.base.modules.impl.render.PlaceAnimationModule;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.systems.base.modules.settings.BooleanSetting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The render modules' joins to the host's frame, each through the stand-in host's own method with the mixins applied. */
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

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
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
    }
}
