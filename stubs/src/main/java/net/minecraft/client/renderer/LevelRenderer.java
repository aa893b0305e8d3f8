// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Quaternionf;

/**
 * Draws the level: extractLevel fills the frame's level state from the camera, renderLevel runs the main pass's stages
 * with their callbacks and the entity pass. The stand-in has no terrain; it counts how often its chunk geometry was
 * thrown away.
 */
public class LevelRenderer {
    public int geometryInvalidations;

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        geometryInvalidations++;
    }

    /** Fills the frame's level state with the camera's place, turn and projection (at its world FOV), and gives the entity renderers the camera. */
    public void extractLevel(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderState state = mc.gameRenderer.gameRenderState().levelRenderState;
        state.cameraRenderState.initialized = true;
        state.cameraRenderState.pos = camera.position();
        state.cameraRenderState.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        state.cameraRenderState.projectionMatrix.setPerspective((float) Math.toRadians(camera.calculateFov(partialTick)),
                (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05f, 1024f);
        mc.getEntityRenderDispatcher().camera = camera;
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction();
    }

    /** The main pass: its stages in order, the players submitted by their renderers into the frame's collector. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Context context = new Context(new PoseStack(), mc.gameRenderer.getSubmitNodeStorage(), mc.gameRenderer.gameRenderState().levelRenderState);
        LevelRenderEvents.START_MAIN.invoker().startMain(context);
        for (AbstractClientPlayer player : mc.level.players()) {
            var renderer = mc.getEntityRenderDispatcher().getPlayerRenderer(player);
            AvatarRenderState state = new AvatarRenderState();
            renderer.extractRenderState(player, state, partialTick);
            renderer.submit(state, context.poseStack(), context.submitNodeCollector());
        }
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
    }

    /** What each stage hands its callbacks: the level pose, the frame's collector and the extracted state. */
    private record Context(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, LevelRenderState levelState)
            implements LevelTerrainRenderContext {
    }
}
