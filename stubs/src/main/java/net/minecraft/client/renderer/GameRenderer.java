// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Owns the main render target, the camera, the lightmap, the frame's submit collector and the
 * per-frame render state. Each frame it updates the lightmap, moves the camera, sets up the fog, has
 * the level renderer extract and render the level, submits the first-person hands and the screen
 * effects and extracts the HUD and the open screen; the stand-in rasterizes nothing.
 */
public class GameRenderer {
    private static final int DEFAULT_WIDTH = 854;
    private static final int DEFAULT_HEIGHT = 480;

    public final GlobalSettingsUniform globalSettingsUniform = new GlobalSettingsUniform();
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private TextureTarget mainRenderTarget;
    private int blurPasses;
    private final net.minecraft.client.gui.render.GuiRenderer guiRenderer = new net.minecraft.client.gui.render.GuiRenderer();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private ProjectionMatrixBuffer hud3dProjectionMatrixBuffer;
    private final net.minecraft.client.renderer.feature.FeatureRenderDispatcher featureRenderDispatcher =
            new net.minecraft.client.renderer.feature.FeatureRenderDispatcher(submitNodeStorage);
    /**
     * GPU draws of every pass when this renderer's own part of the last frame ended, before what
     * is hooked at its end; for the stand-in host to report.
     */
    public long drawsAtFrameEnd;

    /**
     * Draws one frame: reads the cursor in GUI units first; with a level, the level and the hands (renderLevel) and the
     * HUD; then the overlay if one is shown, else the open screen, at that cursor. The mod hooks its start and end.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft mc = Minecraft.getInstance();
        gameRenderState.guiRenderState.reset();
        int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
        int mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
        if (renderLevel && mc.level != null && mc.getCameraEntity() != null) renderLevel(deltaTracker);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, gameRenderState.guiRenderState, mouseX, mouseY);
        if (mc.level != null) mc.gui.hud.extractRenderState(graphics, deltaTracker);
        Screen screen = mc.gui.screen();
        if (mc.getOverlay() != null) {
            mc.getOverlay().extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        } else if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        drawsAtFrameEnd = RenderPass.allDraws();
    }

    /**
     * The lightmap is updated, the camera follows its entity, the fog is set up for the render distance, the level
     * renderer extracts the level, whose projection the view's bob is applied to, and renders it, then the hands are
     * submitted and, in first person, the screen effects over them.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        lightTexture.updateLightTexture(partialTick);
        mainCamera.alignWithEntity(partialTick);
        int blockViewDistance = mc.options.getEffectiveRenderDistance() * 16;
        fogData = fogRenderer.setupFog(mainCamera, blockViewDistance, deltaTracker, blockViewDistance, mc.level);
        mc.levelRenderer.extractLevel(deltaTracker, mainCamera, partialTick);
        PoseStack bobbing = new PoseStack();
        bobView(bobbing, partialTick);
        gameRenderState.levelRenderState.cameraRenderState.projectionMatrix.mul(bobbing.last().pose());
        mc.levelRenderer.renderLevel(deltaTracker);
        renderItemInHand(partialTick);
        if (mc.options.getCameraType().isFirstPerson()) screenEffectRenderer.renderScreenEffect(false, partialTick, submitNodeStorage);
    }

    /** Bobs the view with the stride of the player it follows: a sway to the side and a dip, with a roll and a nod. */
    private void bobView(PoseStack poseStack, float partialTicks) {
        if (!(Minecraft.getInstance().getCameraEntity() instanceof net.minecraft.client.player.AbstractClientPlayer player)) return;
        net.minecraft.client.entity.ClientAvatarState state = player.avatarState();
        float walk = state.getBackwardsInterpolatedWalkDistance(partialTicks) * (float) Math.PI;
        float bob = state.getInterpolatedBob(partialTicks);
        poseStack.translate(Mth.sin(walk) * bob * 0.5F, -Math.abs(Mth.cos(walk) * bob), 0.0F);
        poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(Mth.sin(walk) * bob * 3.0F));
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(Math.abs(Mth.cos(walk - 0.2F) * bob) * 5.0F));
    }

    private final net.minecraft.client.renderer.fog.FogRenderer fogRenderer = new net.minecraft.client.renderer.fog.FogRenderer();
    private final ScreenEffectRenderer screenEffectRenderer = new ScreenEffectRenderer();
    private net.minecraft.client.renderer.fog.FogData fogData;

    /** The fog of the last frame that drew the level, or null before the first. */
    public net.minecraft.client.renderer.fog.FogData fogData() {
        return fogData;
    }

    /**
     * The first-person hands with what they hold, in first person only, seen through the hand's own projection at the HUD
     * FOV; their features are prepared as a frame, which then runs.
     */
    private void renderItemInHand(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getCameraEntity() != mc.player || !mc.options.getCameraType().isFirstPerson()) return;
        if (hud3dProjectionMatrixBuffer == null) hud3dProjectionMatrixBuffer = new ProjectionMatrixBuffer("3d hud");
        Matrix4f projection = new Matrix4f().setPerspective(mainCamera.calculateHudFov(partialTick) * Mth.DEG_TO_RAD,
                (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05F, 100.0F);
        RenderSystem.setProjectionMatrix(hud3dProjectionMatrixBuffer.getBuffer(projection), ProjectionType.PERSPECTIVE);
        itemInHandRenderer.submitHandsWithItems(partialTick, new PoseStack(), submitNodeStorage, mc.player,
                LightCoordsUtil.getLightCoords(mc.level, mc.player.blockPosition()));
        featureRenderDispatcher.prepare().execute();
    }

    private final LightTexture lightTexture = new LightTexture();

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    public net.minecraft.client.renderer.feature.FeatureRenderDispatcher getFeatureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    public RenderTarget mainRenderTarget() {
        if (mainRenderTarget == null) {
            mainRenderTarget = new TextureTarget("Main", DEFAULT_WIDTH, DEFAULT_HEIGHT, true, GpuFormat.RGBA8_UNORM);
        }
        return mainRenderTarget;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** Runs the menu-background blur over the main target with the current Globals; the stand-in counts the passes. */
    public void processBlurEffect() {
        blurPasses++;
    }

    public int blurPasses() {
        return blurPasses;
    }
}
