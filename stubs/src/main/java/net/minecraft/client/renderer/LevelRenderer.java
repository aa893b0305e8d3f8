// Stand-in for the host's net.minecraft.client.renderer.LevelRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws the level: extractLevel fills the frame's level state from the camera, renderLevel runs the frame's passes: the
 * sky, the main pass (its stages with their callbacks, the block model pass, the entity and block-entity passes), the
 * clouds and the weather; the main pass draws the collected features before its translucent features' stage. Each tick
 * it ticks the weather's splashes. The stand-in rasterizes nothing; it counts how often its chunk geometry was thrown
 * away and notes what the last frame drew, for the stand-in host to report.
 */
public class LevelRenderer {
    public int geometryInvalidations;
    private final ModelBlockRenderer blockRenderer = new ModelBlockRenderer();
    public final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    /** The last frame's passes in the order they ran. */
    public List<String> framePasses = List.of();
    /** Entities drawn in the last frame. */
    public int visibleEntityCount;
    /** Blocks the last block model pass wrote faces of, and the brightest block light those faces were lit with. */
    public int terrainBlocks;
    public int brightestTerrainLight;
    private final WeatherEffectRenderer weatherEffectRenderer = new WeatherEffectRenderer();
    private int ticks;
    /** Columns the last weather pass drew, by render type (rain, snow). */
    public java.util.Map<String, Integer> weatherColumns = java.util.Map.of();
    /** Times the last frame drew the sun and moon. */
    public int sunAndMoonDraws;
    private final SkyRenderer skyRenderer = new SkyRenderer();

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        geometryInvalidations++;
    }

    /**
     * Fills the frame's level state with the camera's place, turn and projection (at its world FOV) and the sky (the sun
     * from the level's time of day, a thousand ticks an hour from midnight, and the weather) and the rain and snow
     * around the camera, and gives the entity renderers the camera.
     */
    public void extractLevel(DeltaTracker deltaTracker, Camera camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderState state = mc.gameRenderer.gameRenderState().levelRenderState;
        state.skyRenderState.sunAngle = (Math.floorMod(mc.level.getDefaultClockTime(), 24000L) / 24000.0F - 0.5F) * 2.0F * (float) Math.PI;
        state.skyRenderState.moonAngle = state.skyRenderState.sunAngle + (float) Math.PI;
        state.skyRenderState.starAngle = state.skyRenderState.sunAngle;
        state.skyRenderState.rainLevel = mc.level.getRainLevel(partialTick);
        state.skyRenderState.rainBrightness = 1.0F - state.skyRenderState.rainLevel;
        state.skyRenderState.thunderLevel = mc.level.getThunderLevel(partialTick);
        weatherEffectRenderer.extractRenderState(mc.level, ticks, partialTick, camera.position(), state.weatherRenderState);
        state.cameraRenderState.initialized = true;
        state.cameraRenderState.pos = camera.position();
        state.cameraRenderState.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        camera.setupPerspective(0.05f, 1024f, mc.getWindow().getWidth(), mc.getWindow().getHeight(), partialTick);
        camera.getProjectionMatrix(state.cameraRenderState.projectionMatrix);
        mc.getEntityRenderDispatcher().camera = camera;
        LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction();
    }

    /**
     * The frame's passes: the sky, then the main pass (its stages in order, the block model pass, the entities the
     * dispatcher draws but the camera's own unless it is detached, submitted by their renderers into the frame's
     * collector at their place from the camera, the block entities, and the collected features drawn), then the clouds
     * and the weather.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Camera camera = mc.gameRenderer.mainCamera();
        Context context = new Context(new PoseStack(), mc.gameRenderer.getSubmitNodeStorage(), mc.gameRenderer.gameRenderState().levelRenderState);
        FrameGraphBuilder frame = new FrameGraphBuilder();
        sunAndMoonDraws = 0;
        addSkyPass(frame, camera);
        frame.addPass("main").executes(() -> {
            mc.gameRenderer.getSubmitNodeStorage().clear();
            LevelRenderEvents.START_MAIN.invoker().startMain(context);
            compileBlocks(camera.position());
            visibleEntityCount = 0;
            CameraRenderState view = context.levelState().cameraRenderState;
            Frustum frustum = new Frustum(view.viewRotationMatrix, view.projectionMatrix);
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity == mc.getCameraEntity() && !camera.isDetached()) continue;
                if (!mc.getEntityRenderDispatcher().shouldRender(entity, frustum, view.pos.x, view.pos.y, view.pos.z)) continue;
                EntityRenderState state = mc.getEntityRenderDispatcher().extractEntity(entity, partialTick);
                if (state == null) continue;
                visibleEntityCount++;
                mc.getEntityRenderDispatcher().submit(state, context.levelState().cameraRenderState, state.x - camera.position().x,
                        state.y - camera.position().y, state.z - camera.position().z, context.poseStack(), context.submitNodeCollector());
            }
            for (BlockEntity blockEntity : mc.level.blockEntities.values()) {
                BlockEntityRenderState state = blockEntityRenderDispatcher.tryExtractRenderState(blockEntity, partialTick, null);
                context.poseStack().pushPose();
                context.poseStack().translate(state.blockPos.getX() - camera.position().x, state.blockPos.getY() - camera.position().y,
                        state.blockPos.getZ() - camera.position().z);
                blockEntityRenderDispatcher.submit(state, context.poseStack(), context.submitNodeCollector(), context.levelState().cameraRenderState);
                context.poseStack().popPose();
            }
            LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
            LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
            mc.gameRenderer.getFeatureRenderDispatcher().renderAllFeatures();
            LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
            LevelRenderEvents.END_MAIN.invoker().endMain(context);
        });
        addCloudsPass(frame, camera.position(), partialTick);
        addWeatherPass(frame, context.levelState());
        framePasses = frame.execute();
    }

    /** The rain and snow extracted for the frame, drawn into a buffer for each render type, whose quads it notes. */
    private void addWeatherPass(FrameGraphBuilder frameGraphBuilder, LevelRenderState levelState) {
        frameGraphBuilder.addPass("weather").executes(() -> {
            java.util.Map<String, Terrain> buffers = new java.util.TreeMap<>();
            weatherEffectRenderer.render(type -> buffers.computeIfAbsent(type.toString(), name -> new Terrain()),
                    levelState.cameraRenderState.pos, levelState.weatherRenderState);
            java.util.Map<String, Integer> columns = new java.util.TreeMap<>();
            buffers.forEach((type, buffer) -> columns.put(type, buffer.vertices / 4));
            weatherColumns = columns;
        });
    }

    /** One client tick of the level's looks: the rain's splashes and sound around the camera. */
    public void tick(Camera camera) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        weatherEffectRenderer.tickRainParticles(mc.level, camera, ticks, mc.options.particles().get());
    }

    /** The sky, behind the level: the sun, moon and stars of the frame's sky state. */
    private void addSkyPass(FrameGraphBuilder frameGraphBuilder, Camera camera) {
        net.minecraft.client.renderer.state.level.SkyRenderState sky = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.skyRenderState;
        frameGraphBuilder.addPass("sky").executes(() -> skyRenderer.renderSunMoonAndStars(new PoseStack(), sky.sunAngle, sky.moonAngle,
                sky.starAngle, sky.moonPhase, sky.rainBrightness, sky.starBrightness));
    }

    /** The cloud layer over the level; the stand-in draws nothing into it. */
    private void addCloudsPass(FrameGraphBuilder frameGraphBuilder, Vec3 cameraPosition, float partialTick) {
        frameGraphBuilder.addPass("clouds");
    }

    /**
     * The block model pass: the block renderer writes each block drawn as a model, within render distance, into the
     * terrain at its place relative to the camera. The stand-in bakes no models and builds the terrain anew each frame.
     */
    private void compileBlocks(Vec3 camera) {
        Minecraft mc = Minecraft.getInstance();
        double reach = mc.options.getEffectiveRenderDistance() * 16.0;
        Terrain terrain = new Terrain();
        terrainBlocks = 0;
        for (BlockPos pos : mc.level.blockPositions()) {
            BlockState state = mc.level.getBlockState(pos);
            if (state.getRenderShape() != RenderShape.MODEL || pos.distToCenterSqr(camera) > reach * reach) continue;
            PoseStack pose = new PoseStack();
            pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            int before = terrain.vertices;
            blockRenderer.tesselateBlock(mc.level, List.of(), state, pos, pose, terrain, true, OverlayTexture.NO_OVERLAY);
            if (terrain.vertices > before) terrainBlocks++;
        }
        brightestTerrainLight = terrain.brightestBlockLight;
    }

    /** The terrain's vertices: the stand-in keeps their count and the brightest block light among them. */
    private static final class Terrain implements VertexConsumer {
        int vertices;
        int brightestBlockLight;

        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        public VertexConsumer setColor(int argb) {
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        /** The light: block light in bits 4 to 7 of u. */
        public VertexConsumer setUv2(int u, int v) {
            brightestBlockLight = Math.max(brightestBlockLight, u >> 4 & 15);
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }

    /** What each stage hands its callbacks: the level pose, the frame's collector and the extracted state. */
    private record Context(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, LevelRenderState levelState)
            implements LevelTerrainRenderContext {
    }
}
