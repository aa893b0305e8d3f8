/*
 * Adds a full-screen wet-surface reflection pass to the main render target, running each frame
 * only while wet reflections are enabled and no shader pack is active. render checks its inputs,
 * lazily builds the pipeline, uniform buffer and an offscreen texture the size of the main target,
 * and fills the static matrices. writeUniforms then packs them with the settings into one block,
 * shade draws from the main color and depth into the offscreen texture, and the result is copied
 * back over the main color texture. All GPU objects and scratch matrices are static and reused
 * across frames. Any failure releases them and turns the effect off.
 */
package evo.render.post;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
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
import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.util.MinecraftAccess;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Full-screen Minecraft-coordinate reflections for reflective terrain in the default pipeline.
 */
public final class WetWorld {
    private static final String NAMESPACE = "evolution";
    /**
     * These names must match between the bind group layout built in ensurePipeline and the
     * bindings made in shade.
     */
    private static final String UNIFORM_BLOCK = "WetParams";
    private static final String SAMPLER_SOURCE = "SourceTex";
    private static final String SAMPLER_DEPTH = "DepthTex";
    private static final Identifier VERTEX_SHADER = id("core/wetworld/fullscreen");
    private static final Identifier FRAGMENT_SHADER = id("core/wetworld/wet");
    private static final Identifier PIPELINE_ID = id("pipeline/wetworld/wet");

    /**
     * Suppliers because the buffer, pass and texture creation calls take labels in that form.
     */
    private static final Supplier<String> UNIFORM_LABEL = () -> "evolution_wetworld_uniforms";
    private static final Supplier<String> PASS_LABEL = () -> "evolution_wetworld";
    private static final Supplier<String> TARGET_LABEL = () -> "evolution_wetworld_target";
    private static final String PIPELINE_FAILURE = "wet world pipeline setup failed";
    private static final String FRAME_FAILURE = "wet world frame failed";

    /**
     * Three 4x4 float matrices take 3 * 64 = 192 bytes, then four vec4 slots of 16 bytes follow at
     * 192, 208, 224 and 240, giving 256 + 16 = 272.
     */
    private static final int UNIFORM_SIZE = 272;
    private static final int OFFSET_INVERSE_PROJECTION = 0;
    private static final int OFFSET_PROJECTION = 64;
    private static final int OFFSET_VIEW_TO_WORLD = 128;
    private static final int OFFSET_CAMERA = 192;
    private static final int OFFSET_SCREEN = 208;
    private static final int OFFSET_SURFACE = 224;
    private static final int OFFSET_QUALITY = 240;
    private static final int OFFSET_FOG = 256;
    private static final int FLOAT_SIZE = Float.BYTES;

    /**
     * Used both for the offscreen texture and the pipeline's color target, so the two always
     * agree.
     */
    private static final GpuFormat TARGET_FORMAT = GpuFormat.RGBA8_UNORM;
    private static final int TARGET_USAGE = 14;
    private static final int UNIFORM_USAGE = 136;
    private static final int TEXTURE_DEPTH = 1;
    private static final int TEXTURE_MIP_LEVELS = 1;
    private static final int COPY_MIP_LEVEL = 0;
    private static final int COPY_ORIGIN = 0;
    /**
     * No vertex buffer is bound in shade, so this draw supplies only a count of three vertices and
     * one instance.
     */
    private static final int FULLSCREEN_VERTEX_COUNT = 3;
    private static final int INSTANCE_COUNT = 1;
    private static final int FIRST_VERTEX = 0;
    private static final int FIRST_INSTANCE = 0;

    private static final float ENABLED = 1.0f;
    private static final float DISABLED = 0.0f;
    /**
     * Window depth 0..1 maps to NDC z as z * scale + bias: zero-to-one devices keep it (scale 1,
     * bias 0), others use 2z - 1, so 0 maps to -1 and 1 maps to 1.
     */
    private static final float WINDOW_DEPTH_LOW = 0.0f;
    private static final float WINDOW_DEPTH_HIGH = 1.0f;
    private static final float CLIP_SCALE_UNIT = 1.0f;
    private static final float CLIP_BIAS_UNIT = 0.0f;
    private static final float CLIP_SCALE_SIGNED = 2.0f;
    private static final float CLIP_BIAS_SIGNED = -1.0f;
    /**
     * An unprojected w smaller than this is treated as a point at infinity.
     */
    private static final float HOMOGENEOUS_EPSILON = 1.0E-7f;
    /**
     * Time wraps every 120 s, so the seconds value stays within [0, 120) and keeps float
     * precision.
     */
    private static final long TIME_PERIOD_MS = 120_000L;
    private static final float MILLIS_PER_SECOND = 1_000.0f;
    private static final float BLOCKS_PER_CHUNK = 16.0f;
    /**
     * Fog starts at 75% of the view distance, e.g. 12 chunks gives 192 blocks, so fog starts at
     * 144.
     */
    private static final float FOG_START_RATIO = 0.75f;
    private static final float DEFAULT_VIEW_DISTANCE = 8.0f;

    /**
     * Scratch objects shared by render, writeUniforms and probeDistance, so these calls must not
     * overlap.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW_TO_WORLD = new Matrix4f();
    private static final Vector4f DEPTH_PROBE = new Vector4f();

    private static RenderPipeline pipeline;
    private static GpuBuffer uniformBuffer;
    private static GpuTexture target;
    private static GpuTextureView targetView;
    /**
     * -1 marks "no target", so the next ensureTarget always creates one.
     */
    private static int targetWidth = -1;
    private static int targetHeight = -1;
    /**
     * Set only by fail; nothing shown clears it, so after one failure render returns at once for
     * the rest of the run.
     */
    private static boolean disabledAfterError;

    private WetWorld() {
    }

    public static void render(CameraRenderState camera, Matrix4fc projection) {
        BetterRainModule settings = BetterRainModule.INSTANCE;
        if (disabledAfterError || !settings.usesWetReflections()) {
            return;
        }

        // Leaves before any GPU work when the camera state is incomplete.
        if (camera == null || projection == null || !camera.initialized || camera.viewRotationMatrix == null || camera.pos == null) {
            return;
        }

        if (IrisHandCompat.shaderPackInUse()) return;
        RenderTarget mainTarget = MinecraftAccess.mc.gameRenderer.mainRenderTarget();

        // The short-circuit builds the pipeline before the target, and a zero-sized main target
        // skips the frame without disabling the effect.
        if (mainTarget.width <= 0 || mainTarget.height <= 0
                || mainTarget.getColorTextureView() == null
                || mainTarget.getDepthTextureView() == null
                || !ensurePipeline()
                || !ensureTarget(mainTarget.width, mainTarget.height)) {
            return;
        }

        // The transposed view rotation is its inverse, mapping view space back to world space.
        PROJECTION.set(projection);
        // The inverse must be filled before writeUniforms, because farDepthValue reads it through
        // probeDistance.
        PROJECTION.invert(INVERSE_PROJECTION);
        VIEW_TO_WORLD.set(camera.viewRotationMatrix).transpose();

        try {
            // One encoder records the uniform write, the pass and the copy in that order. The pass
            // samples the main color while drawing into the separate target, and the copy then
            // replaces the main color with the shaded image.
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            writeUniforms(encoder, settings, mainTarget, camera.pos);
            shade(encoder, mainTarget);
            encoder.copyTextureToTexture(
                    target,
                    mainTarget.getColorTexture(),
                    COPY_MIP_LEVEL,
                    COPY_ORIGIN,
                    COPY_ORIGIN,
                    COPY_ORIGIN,
                    COPY_ORIGIN,
                    mainTarget.width,
                    mainTarget.height
            );
        } catch (Throwable throwable) {
            // Any throwable, including one from the copy, disables the effect and frees its GPU
            // objects.
            fail(FRAME_FAILURE, throwable);
        }
    }

    /**
     * Does nothing off the render thread. Only the offscreen texture is freed, and the pipeline
     * and uniform buffer are kept.
     */
    public static void release() {
        if (!RenderSystem.isOnRenderThread()) return;
        closeTarget();
    }

    private static void writeUniforms(CommandEncoder encoder, BetterRainModule settings, RenderTarget mainTarget, Vec3 cameraPos) {
        // Queried once so the far depth and the clip scale and bias use the same convention.
        boolean zeroToOne = clipSpaceIsZeroToOne();
        float viewDistance = viewDistanceBlocks();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zeroes the block, so the two unused floats of the fog slot are always 0.
            ByteBuffer data = stack.calloc(UNIFORM_SIZE);
            // JOML writes each matrix column-major at the given absolute offset without moving the
            // buffer position.
            INVERSE_PROJECTION.get(OFFSET_INVERSE_PROJECTION, data);
            PROJECTION.get(OFFSET_PROJECTION, data);
            VIEW_TO_WORLD.get(OFFSET_VIEW_TO_WORLD, data);

            data.putFloat(OFFSET_CAMERA, (float) cameraPos.x);
            data.putFloat(OFFSET_CAMERA + FLOAT_SIZE, (float) cameraPos.y);
            data.putFloat(OFFSET_CAMERA + 2 * FLOAT_SIZE, (float) cameraPos.z);
            // The camera slot's fourth float is the window depth value that lies at the far end, 0
            // or 1.
            data.putFloat(OFFSET_CAMERA + 3 * FLOAT_SIZE, farDepthValue(zeroToOne));

            data.putFloat(OFFSET_SCREEN, mainTarget.width);
            data.putFloat(OFFSET_SCREEN + FLOAT_SIZE, mainTarget.height);
            // The shader gets the same depth-to-NDC scale and bias used by probeDistance.
            data.putFloat(OFFSET_SCREEN + 2 * FLOAT_SIZE, zeroToOne ? CLIP_SCALE_UNIT : CLIP_SCALE_SIGNED);
            data.putFloat(OFFSET_SCREEN + 3 * FLOAT_SIZE, zeroToOne ? CLIP_BIAS_UNIT : CLIP_BIAS_SIGNED);

            data.putFloat(OFFSET_SURFACE, settings.reflectionStrength());
            data.putFloat(OFFSET_SURFACE + FLOAT_SIZE, settings.wetDarkening());
            data.putFloat(
                    OFFSET_SURFACE + 2 * FLOAT_SIZE,
                    (System.currentTimeMillis() % TIME_PERIOD_MS) / MILLIS_PER_SECOND
            );
            data.putFloat(OFFSET_SURFACE + 3 * FLOAT_SIZE, settings.wetAmount());

            data.putFloat(OFFSET_QUALITY, settings.reflectionQualityIndex());
            // The ripple toggle is sent as 1.0 or 0.0 since the block holds only floats.
            data.putFloat(OFFSET_QUALITY + FLOAT_SIZE, settings.usesWetRipples() ? ENABLED : DISABLED);
            data.putFloat(OFFSET_QUALITY + 2 * FLOAT_SIZE, settings.rippleSpeed());
            data.putFloat(OFFSET_QUALITY + 3 * FLOAT_SIZE, settings.rainStrength());

            data.putFloat(OFFSET_FOG, viewDistance * FOG_START_RATIO);
            data.putFloat(OFFSET_FOG + FLOAT_SIZE, viewDistance);
            // All puts were absolute, so the buffer is still at position 0 and the whole 272 bytes
            // are written.
            encoder.writeToBuffer(uniformBuffer.slice(0L, UNIFORM_SIZE), data);
        }
    }

    /**
     * Draws into the offscreen view with no depth attachment. Color uses linear filtering, while
     * depth uses nearest so that neighbouring depth texels are not blended into values no surface
     * has.
     */
    private static void shade(CommandEncoder encoder, RenderTarget mainTarget) {
        try (RenderPass pass = encoder.createRenderPass(PASS_LABEL, targetView, Optional.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            pass.bindTexture(SAMPLER_SOURCE, mainTarget.getColorTextureView(), linearSampler());
            pass.bindTexture(SAMPLER_DEPTH, mainTarget.getDepthTextureView(), nearestSampler());
            pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
        }
    }

    /**
     * The pipeline is built once and kept, and the uniform buffer is recreated whenever it is
     * missing or closed. A failure goes through fail and returns false, so render skips the frame.
     */
    private static boolean ensurePipeline() {
        try {
            if (pipeline == null) {
                RenderPipeline.Snippet[] snippets = {
                        RenderPipelines.POST_PROCESSING_SNIPPET
                };
                BindGroupLayout layout = BindGroupLayout.builder()
                        .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                        .withSampler(SAMPLER_SOURCE)
                        .withSampler(SAMPLER_DEPTH)
                        .build();

                pipeline = RenderPipeline.builder(snippets)
                        .withLocation(PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(FRAGMENT_SHADER)
                        .withBindGroupLayout(layout)
                        .withColorTargetState(new ColorTargetState(Optional.empty(), TARGET_FORMAT, 15))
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
     * Keeps the texture while the size is unchanged and rebuilds it on any resize. A missing
     * device returns false and skips only this frame.
     */
    private static boolean ensureTarget(int width, int height) {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return false;
        }

        if (target != null && targetWidth == width && targetHeight == height) {
            return true;
        }

        // The old view and texture are closed before new ones replace them.
        closeTarget();
        target = device.createTexture(
                TARGET_LABEL,
                TARGET_USAGE,
                TARGET_FORMAT,
                width,
                height,
                TEXTURE_DEPTH,
                TEXTURE_MIP_LEVELS
        );
        targetView = device.createTextureView(target);
        targetWidth = width;
        targetHeight = height;
        return true;
    }

    /**
     * Effective render distance in blocks, used for the fog range.
     */
    private static float viewDistanceBlocks() {
        // Falls back to 8 chunks, i.e. 128 blocks, when options are not yet available.
        if (MinecraftAccess.mc.options == null) return DEFAULT_VIEW_DISTANCE * BLOCKS_PER_CHUNK;
        return MinecraftAccess.mc.options.getEffectiveRenderDistance() * BLOCKS_PER_CHUNK;
    }

    private static boolean clipSpaceIsZeroToOne() {
        GpuDevice device = RenderSystem.tryGetDevice();
        // Without a device this reports false, so the signed -1..1 convention is assumed.
        return device != null && device.getDeviceInfo().isZZeroToOne();
    }

    /**
     * Unprojects both ends of the depth range and picks whichever lands farther from the eye. A
     * standard projection returns 1.0, while a reversed-depth projection, whose far end is 0,
     * returns 0.0.
     */
    private static float farDepthValue(boolean zeroToOneDepth) {
        return probeDistance(WINDOW_DEPTH_LOW, zeroToOneDepth) > probeDistance(WINDOW_DEPTH_HIGH, zeroToOneDepth)
                ? WINDOW_DEPTH_LOW
                : WINDOW_DEPTH_HIGH;
    }

    /**
     * Probes the screen centre (x = y = 0) at the given window depth and returns its distance from
     * the view origin after the perspective divide.
     */
    private static float probeDistance(float windowDepth, boolean zeroToOneDepth) {
        float ndcZ = zeroToOneDepth
                ? CLIP_SCALE_UNIT * windowDepth + CLIP_BIAS_UNIT
                : CLIP_SCALE_SIGNED * windowDepth + CLIP_BIAS_SIGNED;

        // JOML's Vector4f.mul(matrix) computes matrix * vector, taking the NDC point back to view
        // space.
        DEPTH_PROBE.set(0.0f, 0.0f, ndcZ, 1.0f).mul(INVERSE_PROJECTION);
        if (Math.abs(DEPTH_PROBE.w) < HOMOGENEOUS_EPSILON) {
            // An infinite far plane gives w near zero, so that end counts as the farthest.
            return Float.MAX_VALUE;
        }

        float inverseW = 1.0f / DEPTH_PROBE.w;
        float x = DEPTH_PROBE.x * inverseW;
        float y = DEPTH_PROBE.y * inverseW;
        float z = DEPTH_PROBE.z * inverseW;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static GpuSampler linearSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearestSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    /**
     * The view is closed before the texture it was made from, and the size resets so the next
     * ensureTarget recreates both.
     */
    private static void closeTarget() {
        if (targetView != null) {
            targetView.close();
            targetView = null;
        }

        if (target != null) {
            target.close();
            target = null;
        }

        targetWidth = -1;
        targetHeight = -1;
    }

    private static void closeUniformBuffer() {
        if (uniformBuffer != null && !uniformBuffer.isClosed()) {
            uniformBuffer.close();
        }
        // Cleared even when already closed, so ensurePipeline always creates a fresh buffer.
        uniformBuffer = null;
    }

    /**
     * Sets the disable flag first, logs, then frees the target, the buffer and the pipeline
     * reference.
     */
    private static void fail(String message, Throwable throwable) {
        disabledAfterError = true;
        EvoLog.error(LogCategory.SHADER, message, throwable);
        closeTarget();
        closeUniformBuffer();
        pipeline = null;
    }

    /**
     * Places every shader and pipeline id under the mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}
