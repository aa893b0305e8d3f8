/*
 * Draws sun light shafts over the finished level image once the main level pass ends. onEndMain
 * caches the sun angle and sunrise colour from the frame's sky state and calls render. render
 * projects the sun direction to screen UV and computes a fade, returning early when the sun is
 * low, behind the camera, far off screen or faded out. Otherwise it lazily builds two pipelines, a
 * uniform buffer and a half-resolution ray texture, then writes one uniform block that both passes
 * share. A scatter pass fills the ray texture from the main colour and depth, and a composite pass
 * adds it back onto the main colour; any exception turns the effect off and frees its GPU objects.
 */
package evo.render.post;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import evo.compat.IrisHandCompat;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.render.GodRaysModule;
import evo.util.MinecraftAccess;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * All state is static, so one set of pipelines, one uniform buffer and one ray texture serve every
 * call.
 */
public final class GodRays {
    private static final String NAMESPACE = "evolution";
    private static final String UNIFORM_BLOCK = "RayParams";
    private static final String SAMPLER_SOURCE = "SourceTex";
    private static final String SAMPLER_DEPTH = "DepthTex";
    private static final String SAMPLER_RAYS = "RayTex";
    private static final Identifier VERTEX_SHADER = id("core/godrays/fullscreen");
    private static final Identifier SCATTER_SHADER = id("core/godrays/scatter");
    private static final Identifier COMPOSITE_SHADER = id("core/godrays/composite");
    private static final Identifier SCATTER_PIPELINE_ID = id("pipeline/godrays/scatter");
    private static final Identifier COMPOSITE_PIPELINE_ID = id("pipeline/godrays/composite");
    private static final Supplier<String> UNIFORM_LABEL = () -> "evolution_godrays_uniforms";
    private static final Supplier<String> SCATTER_PASS_LABEL = () -> "evolution_godrays_scatter";
    private static final Supplier<String> COMPOSITE_PASS_LABEL = () -> "evolution_godrays_composite";
    private static final Supplier<String> RAY_TARGET_LABEL = () -> "evolution_godrays_rays";
    private static final String PIPELINE_FAILURE = "god rays pipeline setup failed";
    private static final String FRAME_FAILURE = "god rays frame failed";

    /**
     * The uniform block is four 16-byte slots of four floats each, at offsets 0, 16, 32 and 48;
     * writeUniforms fills every float, and the layout has to match the RayParams block in the
     * shaders.
     */
    private static final int UNIFORM_SIZE = 64;
    private static final int OFFSET_SUN = 0;
    private static final int OFFSET_CONTROLS = 16;
    private static final int OFFSET_TINT = 32;
    private static final int OFFSET_SCREEN = 48;
    private static final int FLOAT_SIZE = 4;

    private static final GpuFormat TARGET_FORMAT = GpuFormat.RGBA8_UNORM;
    private static final int TARGET_USAGE = 14;
    private static final int UNIFORM_USAGE = 136;
    private static final int COLOR_WRITE_MASK = 15;
    private static final int TEXTURE_DEPTH = 1;
    private static final int TEXTURE_MIP_LEVELS = 1;
    /**
     * Integer division, then clamped to at least MIN_TARGET_SIZE: a 1921x1081 main target gets a
     * 960x540 ray texture, and a 1x1 target still gets 1x1.
     */
    private static final int RAY_DIVISOR = 2;
    private static final int MIN_TARGET_SIZE = 1;
    /**
     * Each pass draws three vertices and one instance, and no vertex buffer is bound here.
     */
    private static final int FULLSCREEN_VERTEX_COUNT = 3;
    private static final int INSTANCE_COUNT = 1;
    private static final int FIRST_VERTEX = 0;
    private static final int FIRST_INSTANCE = 0;

    private static final float PERCENT_SCALE = 0.01F;
    private static final float HOMOGENEOUS_EPSILON = 1e-6F;
    private static final float NDC_TO_UV_SCALE = 0.5F;
    private static final float NDC_TO_UV_BIAS = 0.5F;
    /**
     * When the sun cosine is at or below the start value, render skips the frame. Between the two
     * values the horizon fade ramps up through smoothstep.
     */
    private static final float ELEVATION_FADE_START = 0.03F;
    private static final float ELEVATION_FADE_END = 0.2F;
    /**
     * A sun that lies this far in UV past a screen edge is fully faded; nearer the edge the fade
     * is partial.
     */
    private static final float SCREEN_FADE_RANGE = 0.55F;
    private static final float UV_CENTER = 0.5F;
    private static final float UV_HALF_SPAN = 0.5F;
    /**
     * Full rain (level 1) scales the fade by 1 - 0.85 = 0.15.
     */
    private static final float RAIN_FADE = 0.85F;
    /**
     * The boost adds up to +0.8 when the sun cosine nears 0 and shrinks to nothing once the cosine
     * reaches SUNSET_REFERENCE.
     */
    private static final float SUNSET_BOOST = 0.8F;
    private static final float SUNSET_REFERENCE = 0.45F;
    private static final float SAMPLE_WEIGHT = 1.35F;
    private static final float MIN_FADE = 0.002F;
    private static final float WINDOW_DEPTH_LOW = 0.0F;
    private static final float WINDOW_DEPTH_HIGH = 1.0F;
    private static final float CLIP_SCALE_UNIT = 1.0F;
    private static final float CLIP_BIAS_UNIT = 0.0F;
    private static final float CLIP_SCALE_SIGNED = 2.0F;
    private static final float CLIP_BIAS_SIGNED = -1.0F;
    private static final float COLOR_CHANNEL_MAX = 255.0F;
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    private static final int ALPHA_SHIFT = 24;
    private static final int CHANNEL_MASK = 0xFF;
    private static final float WARM_STRENGTH = 0.85F;

    /**
     * These are reused scratch objects, so no allocation happens per frame. VIEW_PROJECTION is set
     * in render and then inverted in writeUniforms, which must therefore run after render has set
     * it in the same call.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_VIEW_PROJECTION = new Matrix4f();
    private static final Vector4f SUN_CLIP = new Vector4f();
    private static final Vector4f DEPTH_PROBE = new Vector4f();

    private static RenderPipeline scatterPipeline;
    private static RenderPipeline compositePipeline;
    private static GpuBuffer uniformBuffer;
    private static GpuTexture rayTarget;
    private static GpuTextureView rayTargetView;
    /**
     * These hold the main target size that the ray texture was built for, not the halved size. The
     * value -1 means that no ray texture exists.
     */
    private static int fullWidth = -1;
    private static int fullHeight = -1;

    /**
     * onEndMain writes these each frame. render reads them, so a direct call to render uses the
     * sky values from the last event.
     */
    private static float sunAngle;
    private static int sunriseColor;
    private static boolean skyStateValid;
    /**
     * Once set by fail, render always returns early; no code here clears the flag.
     */
    private static boolean disabledAfterError;

    private GodRays() {
    }

    public static void init() {
        LevelRenderEvents.END_MAIN.register(GodRays::onEndMain);
    }

    /**
     * Any missing level, sky or camera state marks the sky values invalid, so later direct render
     * calls also do nothing until a complete frame arrives.
     */
    private static void onEndMain(LevelRenderContext context) {
        SkyRenderState skyState = null;
        CameraRenderState cameraState = null;
        Matrix4fc projectionMatrix = null;
        LevelRenderState levelState = context.levelState();
        if (levelState == null) {
            skyStateValid = false;
            return;
        }
        skyState = levelState.skyRenderState;
        cameraState = levelState.cameraRenderState;
        if (skyState == null || cameraState == null) {
            skyStateValid = false;
            return;
        }
        sunAngle = skyState.sunAngle;
        sunriseColor = skyState.sunriseAndSunsetColor;
        skyStateValid = true;
        projectionMatrix = cameraState.projectionMatrix;
        render(cameraState, projectionMatrix);
    }

    /**
     * This checks cheap conditions first (the flags, the module and the shader-pack check), then
     * the camera, then the main target. Only after those does it do matrix work or GPU allocation.
     */
    public static void render(CameraRenderState cameraState, Matrix4fc projectionMatrix) {
        GodRaysModule module = GodRaysModule.INSTANCE;
        if (disabledAfterError || !module.isEnabled() || !skyStateValid || IrisHandCompat.shaderPackInUse()) {
            return;
        }
        if (cameraState == null
                || projectionMatrix == null
                || !cameraState.initialized
                || cameraState.viewRotationMatrix == null) {
            return;
        }
        RenderTarget mainTarget = MinecraftAccess.mc.gameRenderer.mainRenderTarget();
        if (mainTarget.width <= 0
                || mainTarget.height <= 0
                || mainTarget.getColorTextureView() == null
                || mainTarget.getDepthTextureView() == null) {
            return;
        }
        // The sun cosine serves as its elevation; a cosine at or below ELEVATION_FADE_START means
        // the sun is at or under the horizon band, so nothing is drawn.
        float sunCos = (float) Math.cos(sunAngle);
        if (sunCos <= ELEVATION_FADE_START) {
            return;
        }
        // Only the view rotation is used, without translation, so the sun is placed on screen by
        // direction alone, whatever the camera position.
        VIEW_PROJECTION.set(projectionMatrix).mul(cameraState.viewRotationMatrix);
        float direction = -(float) Math.sin(sunAngle);
        // The sun direction is (-sin, cos, 0) with w = 0, so it transforms as a direction; JOML's
        // Vector4f.mul(matrix) computes matrix * vector.
        SUN_CLIP.set(direction, sunCos, CLIP_BIAS_UNIT, CLIP_BIAS_UNIT)
                .mul(VIEW_PROJECTION);
        // A clip w at or below epsilon means the sun is behind the camera or on its plane, and
        // dividing by w would flip or blow up the position.
        if (SUN_CLIP.w <= HOMOGENEOUS_EPSILON) {
            return;
        }
        // This maps NDC [-1, 1] to UV [0, 1]; for example NDC x = 0.2 gives 0.2 * 0.5 + 0.5 = 0.6.
        float sunU = (SUN_CLIP.x / SUN_CLIP.w) * NDC_TO_UV_SCALE + NDC_TO_UV_BIAS;
        float sunV = (SUN_CLIP.y / SUN_CLIP.w) * NDC_TO_UV_SCALE + NDC_TO_UV_BIAS;
        float fade = fadeAmount(module, sunU, sunV, sunCos);
        if (fade <= MIN_FADE) {
            return;
        }
        // If pipeline setup fails, fail runs and disables the effect. If the device is not yet
        // available, ensureTargets just returns false and the next frame retries.
        if (!ensurePipelines() || !ensureTargets(mainTarget.width, mainTarget.height)) {
            return;
        }
        // The order matters. The uniforms must be on the buffer before either pass, and the
        // scatter pass fills the ray texture that composite then reads.
        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            writeUniforms(encoder, module, mainTarget, sunU, sunV, fade);
            scatter(encoder, mainTarget);
            composite(encoder, mainTarget);
        } catch (Throwable throwable) {
            fail(FRAME_FAILURE, throwable);
        }
    }

    /**
     * Off the render thread this does nothing. Only the ray texture is freed; the pipelines and
     * uniform buffer remain, and ensureTargets rebuilds the texture on the next render.
     */
    public static void release() {
        if (RenderSystem.isOnRenderThread()) {
            closeTargets();
        }
    }

    /**
     * The result is the product of four factors and can exceed 1 because of the sunset boost; for
     * example a sun cosine of 0.2 gives a horizon fade of 1 and a boost of 1 + 0.8 * (1 - 0.2 /
     * 0.45) ≈ 1.44.
     */
    private static float fadeAmount(GodRaysModule module, float sunU, float sunV, float sunCos) {
        float horizonFade = 0.0F;
        float insetX = 0.0F;
        float insetY = 0.0F;
        float screenDistance = 0.0F;
        float screenFade = 0.0F;
        float rainFade = 0.0F;
        float sunsetBoost = 0.0F;
        // For example, a sun cosine of 0.1 gives t = 0.07 / 0.17 ≈ 0.41, and the smoothstep of
        // that is ≈ 0.37.
        horizonFade = smoothstep(ELEVATION_FADE_START, ELEVATION_FADE_END, sunCos);
        insetX = Math.abs(sunU - UV_CENTER) - UV_HALF_SPAN;
        // Each inset is negative while the sun is inside the screen. For a sun at (1.2, 0.5),
        // insetX = 0.2 and insetY = -0.5, so screenDistance = 0.2 and screenFade ≈ 1 - 0.30 =
        // 0.70.
        insetY = Math.abs(sunV - UV_CENTER) - UV_HALF_SPAN;
        // How far the sun lies outside the visible [0, 1] UV range
        screenDistance = Math.max(Math.max(insetX, 0.0F), Math.max(insetY, 0.0F));
        screenFade = 1.0F - smoothstep(0.0F, SCREEN_FADE_RANGE, screenDistance);
        rainFade = 1.0F - rainLevel() * RAIN_FADE;
        sunsetBoost = 1.0F;
        if (module.sunsetBoost.isEnabled()) {
            sunsetBoost += SUNSET_BOOST * (1.0F - Math.min(sunCos / SUNSET_REFERENCE, 1.0F));
        }
        return horizonFade * screenFade * rainFade * sunsetBoost;
    }

    /**
     * When no level is loaded, rain counts as 0, which leaves the rain fade at 1.
     */
    private static float rainLevel() {
        float rainLevel = 0.0F;
        if (MinecraftAccess.mc.level == null) {
            rainLevel = 0.0F;
        } else {
            rainLevel = MinecraftAccess.mc.level.getRainLevel(1.0F);
        }
        return rainLevel;
    }

    /**
     * The input is clamped to [0, 1] before the cubic 3t² - 2t³ is applied. The callers always
     * pass distinct edges, so the division has a non-zero denominator.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float amount = Math.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return amount * amount * (3.0F - 2.0F * amount);
    }

    private static void writeUniforms(
            CommandEncoder encoder,
            GodRaysModule module,
            RenderTarget mainTarget,
            float sunU,
            float sunV,
            float fade
    ) {
        // The inverse is needed by probeDistance through farDepthValue, so it has to be computed
        // before clipSpaceIsZeroToOne and farDepthValue are used.
        VIEW_PROJECTION.invert(INVERSE_VIEW_PROJECTION);
        boolean zeroToOneDepth = clipSpaceIsZeroToOne();
        float farDepth = farDepthValue(zeroToOneDepth);
        int raysColor = module.rayColor.getIntColor();
        int sunSkyColor = sunriseColor;
        // The unsigned shift takes the top (alpha) byte of the sunrise colour as the warming
        // strength. For example, alpha 0x80 gives 128 / 255 * 0.85 ≈ 0.43.
        float intensity = ((sunSkyColor >>> ALPHA_SHIFT) & CHANNEL_MASK) / COLOR_CHANNEL_MAX;
        intensity *= WARM_STRENGTH;
        // The buffer comes from the thread's LWJGL memory stack, is zero-filled, and is released
        // when the try block ends, so it must not outlive this write.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.calloc(UNIFORM_SIZE);
            // Slot 0 holds the sun UV, the reach (a percentage scaled to a fraction) and the
            // far-depth value picked by farDepthValue.
            data.putFloat(OFFSET_SUN + FLOAT_SIZE * 0, sunU);
            data.putFloat(OFFSET_SUN + FLOAT_SIZE * 1, sunV);
            data.putFloat(OFFSET_SUN + FLOAT_SIZE * 2, module.reach.getCurrent() * PERCENT_SCALE);
            data.putFloat(OFFSET_SUN + FLOAT_SIZE * 3, farDepth);
            // Slot 1 holds the sample count as a float, the fixed sample weight, and the strength
            // and decay as fractions.
            data.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 0, module.samples.getCurrent());
            data.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 1, SAMPLE_WEIGHT);
            data.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 2, module.strength.getCurrent() * PERCENT_SCALE);
            data.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 3, module.decay.getCurrent() * PERCENT_SCALE);
            // Each tint channel is the module's ray colour channel multiplied by a factor that
            // moves from 1 toward the sunrise channel. For example, a sunrise channel of 0.5 at
            // intensity 0.43 gives a factor of about 0.79.
            data.putFloat(OFFSET_TINT + FLOAT_SIZE * 0, red(raysColor) * warmChannel(red(sunSkyColor), intensity));
            data.putFloat(OFFSET_TINT + FLOAT_SIZE * 1, green(raysColor) * warmChannel(green(sunSkyColor), intensity));
            data.putFloat(OFFSET_TINT + FLOAT_SIZE * 2, blue(raysColor) * warmChannel(blue(sunSkyColor), intensity));
            data.putFloat(OFFSET_TINT + FLOAT_SIZE * 3, fade);
            // Slot 3 holds the reciprocal and the plain size of the full main target, not the
            // halved ray texture.
            data.putFloat(OFFSET_SCREEN + FLOAT_SIZE * 0, CLIP_SCALE_UNIT / mainTarget.width);
            data.putFloat(OFFSET_SCREEN + FLOAT_SIZE * 1, CLIP_SCALE_UNIT / mainTarget.height);
            data.putFloat(OFFSET_SCREEN + FLOAT_SIZE * 2, mainTarget.width);
            data.putFloat(OFFSET_SCREEN + FLOAT_SIZE * 3, mainTarget.height);
            // The absolute putFloat calls do not move the position. Setting it to 0 keeps all 64
            // bytes as the remaining range handed to writeToBuffer.
            data.position(0);
            encoder.writeToBuffer(uniformBuffer.slice(0L, UNIFORM_SIZE), data);
        }
    }

    /**
     * The pass renders into the half-size ray texture with no depth attachment. Colour is read
     * with linear filtering and depth with nearest filtering, so depth values are never blended
     * across texels.
     */
    private static void scatter(CommandEncoder encoder, RenderTarget mainTarget) {
        try (RenderPass pass = encoder.createRenderPass(
                SCATTER_PASS_LABEL,
                rayTargetView,
                Optional.empty()
        )) {
            pass.setPipeline(scatterPipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            pass.bindTexture(SAMPLER_SOURCE, mainTarget.getColorTextureView(), linearSampler());
            pass.bindTexture(SAMPLER_DEPTH, mainTarget.getDepthTextureView(), nearestSampler());
            pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
        }
    }

    /**
     * The composite pipeline uses additive blending, so the rays are added onto the existing main
     * colour rather than replacing it; the linear sampler upsamples the half-size ray texture.
     */
    private static void composite(CommandEncoder encoder, RenderTarget mainTarget) {
        try (RenderPass pass = encoder.createRenderPass(
                COMPOSITE_PASS_LABEL,
                mainTarget.getColorTextureView(),
                Optional.empty()
        )) {
            pass.setPipeline(compositePipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            pass.bindTexture(SAMPLER_RAYS, rayTargetView, linearSampler());
            pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
        }
    }

    /**
     * Each pipeline is built once and kept until fail clears it. The uniform buffer is also
     * recreated if it has been closed. Any exception here disables the effect through fail and
     * returns false.
     */
    private static boolean ensurePipelines() {
        try {
            if (scatterPipeline == null) {
                scatterPipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(SCATTER_PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(SCATTER_SHADER)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                                .withSampler(SAMPLER_SOURCE)
                                .withSampler(SAMPLER_DEPTH)
                                .build())
                        .withColorTargetState(new ColorTargetState(
                                Optional.empty(),
                                TARGET_FORMAT,
                                COLOR_WRITE_MASK
                        ))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            if (compositePipeline == null) {
                compositePipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(COMPOSITE_PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(COMPOSITE_SHADER)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                                .withSampler(SAMPLER_RAYS)
                                .build())
                        .withColorTargetState(new ColorTargetState(
                                Optional.of(BlendFunction.ADDITIVE),
                                TARGET_FORMAT,
                                COLOR_WRITE_MASK
                        ))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            GpuDevice device = RenderSystem.getDevice();
            if (uniformBuffer == null || uniformBuffer.isClosed()) {
                uniformBuffer = device.createBuffer(UNIFORM_LABEL, UNIFORM_USAGE, UNIFORM_SIZE);
            }
            return true;
        } catch (Throwable throwable) {
            fail(PIPELINE_FAILURE, throwable);
            return false;
        }
    }

    /**
     * The cache key is the full main target size, so any resize frees and rebuilds the ray
     * texture, while an unchanged size reuses it.
     */
    private static boolean ensureTargets(int width, int height) {
        int targetWidth = MIN_TARGET_SIZE;
        int targetHeight = MIN_TARGET_SIZE;
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return false;
        }
        if (rayTarget != null && fullWidth == width && fullHeight == height) {
            return true;
        }
        // The old texture and its view are freed before new ones are created, so a resize never
        // holds two ray textures at once.
        closeTargets();
        // Rays are rendered at half resolution
        targetWidth = Math.max(MIN_TARGET_SIZE, width / RAY_DIVISOR);
        targetHeight = Math.max(MIN_TARGET_SIZE, height / RAY_DIVISOR);
        rayTarget = device.createTexture(
                RAY_TARGET_LABEL,
                TARGET_USAGE,
                TARGET_FORMAT,
                targetWidth,
                targetHeight,
                TEXTURE_DEPTH,
                TEXTURE_MIP_LEVELS
        );
        rayTargetView = device.createTextureView(rayTarget);
        fullWidth = width;
        fullHeight = height;
        return true;
    }

    /**
     * The view is closed before the texture it was created from. Resetting the size to -1 forces
     * ensureTargets to rebuild.
     */
    private static void closeTargets() {
        if (rayTargetView != null) {
            rayTargetView.close();
            rayTargetView = null;
        }
        if (rayTarget != null) {
            rayTarget.close();
            rayTarget = null;
        }
        fullWidth = -1;
        fullHeight = -1;
    }

    private static void closeUniformBuffer() {
        if (uniformBuffer != null) {
            uniformBuffer.close();
            uniformBuffer = null;
        }
    }

    /**
     * Besides logging, this drops every GPU object and pipeline and sets the disable flag, so
     * render returns at once on every later call.
     */
    private static void fail(String message, Throwable throwable) {
        disabledAfterError = true;
        EvoLog.error(LogCategory.SHADER, message, throwable);
        closeTargets();
        closeUniformBuffer();
        scatterPipeline = null;
        compositePipeline = null;
    }

    /**
     * With no device this reports false, and the signed [-1, 1] depth mapping is used instead.
     */
    private static boolean clipSpaceIsZeroToOne() {
        GpuDevice device = RenderSystem.tryGetDevice();
        return device != null && device.getDeviceInfo().isZZeroToOne();
    }

    // Picks the window depth whose unprojected point lies farther from the camera
    private static float farDepthValue(boolean zeroToOne) {
        // Probing both ends lets the same code handle normal and reversed depth; whichever end
        // unprojects farther from the camera is written to uniform slot 0 w.
        float nearDepth = WINDOW_DEPTH_LOW;
        float farDepth = WINDOW_DEPTH_HIGH;
        float nearDistance = probeDistance(nearDepth, zeroToOne);
        float farDistance = probeDistance(farDepth, zeroToOne);
        return nearDistance > farDistance ? nearDepth : farDepth;
    }

    /**
     * Window depth is mapped to NDC (0 → -1 and 1 → 1 in signed mode, unchanged in zero-to-one
     * mode). The screen-centre point at that depth is unprojected and its distance from the origin
     * returned. A w near zero counts as a point at infinity and returns Float.MAX_VALUE.
     */
    private static float probeDistance(float windowDepth, boolean zeroToOne) {
        float ndcDepth = 0.0F;
        if (zeroToOne) {
            ndcDepth = windowDepth * CLIP_SCALE_UNIT + CLIP_BIAS_UNIT;
        } else {
            ndcDepth = windowDepth * CLIP_SCALE_SIGNED + CLIP_BIAS_SIGNED;
        }
        DEPTH_PROBE.set(0.0F, 0.0F, ndcDepth, 1.0F)
                .mul(INVERSE_VIEW_PROJECTION);
        if (Math.abs(DEPTH_PROBE.w) < HOMOGENEOUS_EPSILON) {
            return Float.MAX_VALUE;
        }
        float inverseW = 1.0F / DEPTH_PROBE.w;
        float x = DEPTH_PROBE.x * inverseW;
        float y = DEPTH_PROBE.y * inverseW;
        float z = DEPTH_PROBE.z * inverseW;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Both samplers clamp to the edge, so taps outside [0, 1] reuse border texels instead of
     * wrapping.
     */
    private static GpuSampler linearSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearestSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /**
     * This linearly moves from 1 toward the given channel: intensity 0 gives 1 (no tint), and
     * intensity 1 gives the channel itself.
     */
    private static float warmChannel(float channel, float intensity) {
        return 1.0F + (channel - 1.0F) * intensity;
    }

    /**
     * These read bits 16-23, 8-15 and 0-7 of an ARGB int as a 0-1 float; the mask discards the
     * sign bits that the arithmetic shift brings in.
     */
    private static float red(int color) {
        return ((color >> RED_SHIFT) & CHANNEL_MASK) / COLOR_CHANNEL_MAX;
    }

    private static float green(int color) {
        return ((color >> GREEN_SHIFT) & CHANNEL_MASK) / COLOR_CHANNEL_MAX;
    }

    private static float blue(int color) {
        return (color & CHANNEL_MASK) / COLOR_CHANNEL_MAX;
    }

    /**
     * Every shader and pipeline identifier shares the NAMESPACE namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
