/*
 * Renders a procedural sky as a chain of full-screen GPU passes: a ray-march pass for the chosen
 * sky type into one of two ping-pong textures, six halving bloom downsample passes, a combine pass
 * into a half-float texture, and a composite pass blended onto the caller's color target using its
 * depth texture. All state is static and shared by every call. Pipelines are built lazily per
 * type, render targets are rebuilt whenever the output size or march scale changes, and noise
 * textures are generated once from fixed seeds. The temporal types jitter with a Halton sequence
 * and read last frame's march texture as history. Any thrown error disables the renderer for good
 * and frees its GPU resources.
 */
package evo.render.sky;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Static-only class: render, release and the private ensure and close methods all read and replace
 * the same static arrays and handles, so there is exactly one set of GPU resources per class
 * loader.
 */
public final class SkyRenderer {

    /**
     * Type ids as read from SkyParams.type(). They index MARCH_SHADERS, MARCH_PIPELINE_IDS,
     * MARCH_PIPELINES and MARCH_PASS_LABELS, so the array entries must stay in this order.
     */
    public static final int TYPE_BLACK_HOLE = 0;
    public static final int TYPE_STARFALL = 1;
    public static final int TYPE_AURORA = 2;
    public static final int TYPE_END_BEAMS = 3;

    /**
     * Uniform block and sampler names are used both when building bind group layouts and when
     * binding at draw time, so each name must match between the two and with the shader.
     */
    private static final String NAMESPACE = "evolution";
    private static final String UNIFORM_BLOCK = "SkyParams";
    private static final String BLOOM_UNIFORM_BLOCK = "BloomParams";
    private static final String SAMPLER_NOISE = "NoiseTex";
    private static final String SAMPLER_SMOOTH_NOISE = "SmoothNoiseTex";
    private static final String SAMPLER_HISTORY = "History";
    private static final String SAMPLER_DEPTH = "DepthTex";
    private static final String SAMPLER_SKY = "Sky";
    private static final String SAMPLER_SOURCE = "Source";
    /**
     * Prefix for the per-level sampler names Bloom0 to Bloom5 read by the combine pass.
     * SAMPLER_BLOOM, with the same text, names the single combined texture bound in the composite
     * pass.
     */
    private static final String SAMPLER_BLOOM_PREFIX = "Bloom";
    private static final String SAMPLER_BLOOM = "Bloom";
    private static final int TYPE_COUNT = 4;
    private static final int HISTORY_SLOTS = 2;
    private static final int BLOOM_LEVELS = 6;
    /**
     * Layout of the 208-byte sky uniform block: four corner rays as vec4 at 0 to 63, misc at 64,
     * primary color at 80, secondary color at 96, TAA at 112, the previous view-projection mat4 at
     * 128 to 191, and the extra vec4 at 192 to 207.
     */
    private static final int UNIFORM_SIZE = 208;
    /**
     * Bloom uniform block: source texel width, source texel height, threshold and HDR flag, one
     * float each.
     */
    private static final int BLOOM_UNIFORM_SIZE = 16;
    private static final int OFFSET_CORNERS = 0;
    private static final int OFFSET_MISC = 64;
    private static final int OFFSET_COLOR_PRIMARY = 80;
    private static final int OFFSET_COLOR_SECONDARY = 96;
    private static final int OFFSET_TAA = 112;
    private static final int OFFSET_PREV_VIEW_PROJ = 128;
    private static final int OFFSET_EXTRA = 192;
    private static final int FLOAT_SIZE = 4;
    private static final int VECTOR_SIZE = 16;
    /**
     * Divisor applied to the output size for the march targets. For example, 1920x1080 at half
     * scale marches into 960x540.
     */
    private static final int MARCH_SCALE_HALF = 2;
    private static final int MARCH_SCALE_FULL = 1;
    private static final int MIN_TARGET_SIZE = 1;
    /**
     * Each bloom level halves the previous level's size, clamped to at least MIN_TARGET_SIZE.
     */
    private static final int BLOOM_DIVISOR = 2;

    /**
     * Packed color values returned by horizonColor, one per sky type.
     */
    private static final int BLACK_HOLE_HORIZON_COLOR = 0;
    private static final int STARFALL_HORIZON_COLOR = 197642;
    private static final int AURORA_HORIZON_COLOR = 724247;
    private static final int END_BEAMS_HORIZON_COLOR = 1710618;
    /**
     * Applied only to the first bloom level and only for the non-HDR sky type. Every other level
     * uses a threshold of 0.
     */
    private static final float BLOOM_THRESHOLD = 0.28f;
    /**
     * Jitter cycles through Halton indices 1 to 8, in bases 2 and 3, recentred around zero by
     * subtracting 0.5. Separately, taaSequence advances by the golden-ratio fraction each frame
     * and wraps into [0, 1).
     */
    private static final int TAA_SEQUENCE_LENGTH = 8;
    private static final int HALTON_BASE_X = 2;
    private static final int HALTON_BASE_Y = 3;
    private static final float JITTER_CENTER = 0.5f;
    private static final float GOLDEN_RATIO_FRACTION = 0.618034f;
    /**
     * Keeps frameIndex non-negative so the increment never overflows. Because the mask value is
     * odd and divisible-by-8 plus 7, wrapping from 0x3FFFFFFF to 0 still alternates parity and
     * continues the modulo-8 jitter cycle.
     */
    private static final int FRAME_INDEX_MASK = 0x3FFF_FFFF;
    /**
     * Both noise textures are 256x256 and seeded with fixed values, so their content is identical
     * on every run.
     */
    private static final int NOISE_SIZE = 256;
    private static final int NOISE_SHIFT_X = 37;
    private static final int NOISE_SHIFT_Y = 17;
    private static final long NOISE_SEED = 1592639215L;
    private static final long SMOOTH_NOISE_SEED = 884197331L;
    /**
     * Octave lattice frequencies are 4, 8, 16 and 32, with amplitudes 1, 0.5, 0.25 and 0.125
     * (total 1.875).
     */
    private static final int SMOOTH_NOISE_OCTAVES = 4;
    private static final int SMOOTH_NOISE_BASE_FREQUENCY = 4;
    private static final float SMOOTH_NOISE_GAIN = 0.5f;
    /**
     * Coefficients of the smoothstep curve 3t² − 2t³ used to ease lattice interpolation.
     */
    private static final float SMOOTHSTEP_SCALE = 3.0f;
    private static final float SMOOTHSTEP_SLOPE = 2.0f;
    private static final int NOISE_CHANNEL_RANGE = 256;
    private static final int NOISE_PAIR_CHANNELS = 2;
    private static final int MARCH_TEXTURE_USAGE = 12;
    private static final int NOISE_TEXTURE_USAGE = 5;
    private static final int UNIFORM_USAGE = 136;

    /**
     * The bloom combine target uses 16-bit float channels. The march, bloom level and composite
     * formats are 8-bit normalized.
     */
    private static final GpuFormat MARCH_FORMAT = GpuFormat.RGBA8_UNORM;
    private static final GpuFormat COMPOSITE_FORMAT = GpuFormat.RGBA8_UNORM;
    private static final GpuFormat BLOOM_COMBINED_FORMAT = GpuFormat.RGBA16_FLOAT;
    private static final GpuFormat NOISE_PAIR_FORMAT = GpuFormat.RG8_UNORM;
    private static final GpuFormat SMOOTH_NOISE_FORMAT = GpuFormat.R8_UNORM;

    private static final int TEXTURE_MIP_LEVEL = 0;
    private static final int TEXTURE_LAYER = 0;
    private static final int TEXTURE_DEPTH = 1;
    private static final int TEXTURE_MIP_LEVELS = 1;

    private SkyRenderer() {}
    /**
     * All passes share one full-screen vertex shader. The march fragment shader is picked from
     * MARCH_SHADERS by type id.
     */
    private static final Identifier VERTEX_SHADER = id("core/customsky/fullscreen");
    private static final Identifier COMPOSITE_SHADER = id("core/customsky/composite");
    private static final Identifier BLOOM_SHADER = id("core/customsky/bloom_down");
    private static final Identifier BLOOM_COMBINE_SHADER = id("core/customsky/bloom_combine");
    private static final Identifier[] MARCH_SHADERS = {
            id("core/customsky/blackhole"),
            id("core/customsky/starfall"),
            id("core/customsky/aurora"),
            id("core/customsky/endbeams")
    };

    private static final Identifier COMPOSITE_PIPELINE_ID = id("pipeline/customsky/composite");
    private static final Identifier BLOOM_PIPELINE_ID = id("pipeline/customsky/bloom_down");
    private static final Identifier BLOOM_COMBINE_PIPELINE_ID = id("pipeline/customsky/bloom_combine");
    private static final Identifier[] MARCH_PIPELINE_IDS = {
            id("pipeline/customsky/blackhole"),
            id("pipeline/customsky/starfall"),
            id("pipeline/customsky/aurora"),
            id("pipeline/customsky/endbeams")
    };

    /**
     * Debug labels are passed to the GPU API as suppliers, so constant strings are wrapped in
     * lambdas.
     */
    private static final Supplier<String> UNIFORM_LABEL = () -> "evolution_customsky_uniforms";
    private static final Supplier<String> BLOOM_UNIFORM_LABEL = () -> "evolution_customsky_bloom_uniforms";
    private static final Supplier<String> NOISE_LABEL = () -> "evolution_customsky_noise";
    private static final Supplier<String> SMOOTH_NOISE_LABEL = () -> "evolution_customsky_smooth_noise";
    private static final Supplier<String> BLOOM_COMBINED_LABEL = () -> "evolution_customsky_bloom_combined";
    private static final Supplier<String> BLOOM_COMBINE_PASS_LABEL = () -> "evolution_customsky_bloom_combine";
    private static final Supplier<String> COMPOSITE_PASS_LABEL = () -> "evolution_customsky_composite";

    /**
     * Built once during class initialization by the label factory methods further down.
     */
    @SuppressWarnings("unchecked")
    private static final Supplier<String>[] MARCH_PASS_LABELS = marchPassLabels();
    @SuppressWarnings("unchecked")
    private static final Supplier<String>[] BLOOM_PASS_LABELS = bloomPassLabels();
    @SuppressWarnings("unchecked")
    private static final Supplier<String>[] MARCH_TEXTURE_LABELS = marchTextureLabels();
    @SuppressWarnings("unchecked")
    private static final Supplier<String>[] BLOOM_TEXTURE_LABELS = bloomTextureLabels();
    private static final String[] BLOOM_SAMPLER_NAMES = bloomSamplerNames();

    private static final String PIPELINE_FAILURE = "custom sky pipeline setup failed";
    private static final String FRAME_FAILURE = "custom sky frame failed";

    /**
     * Every pass draws three vertices as one instance without binding any vertex buffer.
     */
    private static final int FULLSCREEN_VERTEX_COUNT = 3;
    private static final int INSTANCE_COUNT = 1;
    private static final int FIRST_VERTEX = 0;
    private static final int FIRST_INSTANCE = 0;

    /**
     * Last frame's view-projection, uploaded at offset 128 before render overwrites it with the
     * current matrix. It starts as JOML's identity matrix.
     */
    private static final Matrix4f PREVIOUS_VIEW_PROJECTION = new Matrix4f();

    /**
     * Two march textures alternate as write target and history source, indexed by the low bit of
     * frameIndex.
     */
    private static final RenderPipeline[] MARCH_PIPELINES = new RenderPipeline[TYPE_COUNT];
    private static final GpuTexture[] MARCH_TEXTURES = new GpuTexture[HISTORY_SLOTS];
    private static final GpuTextureView[] MARCH_TEXTURE_VIEWS = new GpuTextureView[HISTORY_SLOTS];

    private static final GpuTexture[] BLOOM_TEXTURES = new GpuTexture[BLOOM_LEVELS];
    private static final GpuTextureView[] BLOOM_TEXTURE_VIEWS = new GpuTextureView[BLOOM_LEVELS];
    /**
     * Per-level sizes recorded when the bloom textures are created. buildBloom reads them to
     * compute each pass's source texel size.
     */
    private static final int[] BLOOM_WIDTHS = new int[BLOOM_LEVELS];
    private static final int[] BLOOM_HEIGHTS = new int[BLOOM_LEVELS];

    private static RenderPipeline compositePipeline;
    private static RenderPipeline bloomPipeline;
    private static RenderPipeline bloomCombinePipeline;

    private static GpuTexture bloomCombinedTexture;
    private static GpuTextureView bloomCombinedView;

    private static GpuBuffer uniformBuffer;
    private static GpuBuffer bloomUniformBuffer;
    private static GpuTexture noiseTexture;
    private static GpuTextureView noiseTextureView;
    private static GpuTexture smoothNoiseTexture;
    private static GpuTextureView smoothNoiseTextureView;

    /**
     * A value of -1 marks targets as unallocated. closeTargets restores these values so the size
     * check in ensureTargets fails and forces a rebuild.
     */
    private static int fullWidth = -1;
    private static int fullHeight = -1;
    private static int marchWidth = -1;
    private static int marchHeight = -1;
    private static int currentScale = -1;
    private static int frameIndex;
    private static float taaSequence;
    /**
     * Type rendered last frame. A change clears historyValid because the other march texture holds
     * another shader's output.
     */
    private static int lastType = -1;
    private static boolean historyValid;
    /**
     * Once set by fail, render returns immediately on every later call. Nothing in the class
     * clears it again.
     */
    private static boolean disabledAfterError;

    /**
     * Renders one frame of sky, skipping silently when disabled, when params are null or invalid,
     * when setup fails, or when no device is available.
     */
    public static void render(SkyParams params) {
        if (disabledAfterError || params == null || !params.isValid()) {
            return;
        }
        // Out-of-range types are clamped rather than rejected. For example, 7 becomes
        // TYPE_END_BEAMS and -2 becomes TYPE_BLACK_HOLE.
        int type = Math.clamp(params.type(), TYPE_BLACK_HOLE, TYPE_END_BEAMS);
        boolean temporal = isTemporal(type);
        // Pipelines are ensured before targets. A false return means fail already ran and disabled
        // the renderer.
        if (!ensurePipelines(type)) {
            return;
        }
        if (!ensureTargets(params.width(), params.height(), marchScale(type))) {
            return;
        }
        if (lastType != type) {
            historyValid = false;
            lastType = type;
        }
        // Ping-pong between the two march targets; the other one holds last frame's history.
        int write = frameIndex & 1;
        // For example, frameIndex 5 writes slot 1 and reads slot 0 as history. Frame 6 then writes
        // slot 0 and reads the slot 1 result.
        int read = 1 - write;
        // History is sampled only by temporal types and only once a completed frame has filled the
        // read slot with matching type and size.
        boolean historyUsable = temporal && historyValid;
        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            // Uniforms are written first because the march, combine and composite passes all read
            // uniformBuffer. The bloom chain reads the march result, and the composite reads both.
            writeSkyUniforms(encoder, params, type, temporal, historyUsable);
            marchSky(encoder, type, temporal, write, read);
            buildBloom(encoder, MARCH_TEXTURE_VIEWS[write], isHighDynamicRange(type));
            combineBloom(encoder);
            composite(encoder, params, write);
            // Updated only after all passes are recorded, so this frame's uniforms carried the
            // previous frame's matrix for reprojection.
            PREVIOUS_VIEW_PROJECTION.set(params.viewProjection());
            historyValid = true;
            // Frame counters advance only when the whole frame succeeded. A failure instead leaves
            // them for fail to handle.
            frameIndex = (frameIndex + 1) & FRAME_INDEX_MASK;
            taaSequence = (taaSequence + GOLDEN_RATIO_FRACTION) % 1.0f;
        } catch (Throwable throwable) {
            fail(FRAME_FAILURE, throwable);
        }
    }

    /**
     * Frees only the size-dependent render targets. Pipelines, uniform buffers and noise textures
     * stay, and the next render recreates the targets.
     */
    public static void release() {
        if (!isAllocated()) {
            return;
        }
        closeTargets();
    }

    /**
     * Checks only the first march texture, which ensureTargets creates first and closeTargets
     * always nulls.
     */
    public static boolean isAllocated() {
        return MARCH_TEXTURES[0] != null;
    }

    /**
     * Unknown type ids fall back to the black-hole value.
     */
    public static int horizonColor(int type) {
        return switch (type) {
            case TYPE_STARFALL -> STARFALL_HORIZON_COLOR;
            case TYPE_AURORA -> AURORA_HORIZON_COLOR;
            case TYPE_END_BEAMS -> END_BEAMS_HORIZON_COLOR;
            default -> BLACK_HOLE_HORIZON_COLOR;
        };
    }

    /**
     * Starfall marches at full resolution, and every other type at half.
     */
    public static int marchScale(int type) {
        return type == TYPE_STARFALL ? MARCH_SCALE_FULL : MARCH_SCALE_HALF;
    }

    private static boolean isTemporal(int type) {
        return type == TYPE_BLACK_HOLE || type == TYPE_END_BEAMS;
    }

    private static boolean isHighDynamicRange(int type) {
        return type != TYPE_STARFALL;
    }

    /**
     * Jitter uses Halton index frameIndex mod 8 plus 1. Frame 0 gives halton(1,2)=0.5 and
     * halton(1,3)≈0.333, so jitter is (0, −0.167). Frame 1 gives (−0.25, +0.167). Non-temporal
     * types get zero jitter.
     */
    private static void writeSkyUniforms(CommandEncoder encoder, SkyParams params, int type, boolean temporal, boolean historyUsable) {
        float jitterX = temporal ? halton(frameIndex % TAA_SEQUENCE_LENGTH + 1, HALTON_BASE_X) - JITTER_CENTER : 0.0f;
        float jitterY = temporal ? halton(frameIndex % TAA_SEQUENCE_LENGTH + 1, HALTON_BASE_Y) - JITTER_CENTER : 0.0f;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zeroes the block, so any byte not written below is uploaded as zero.
            ByteBuffer buffer = stack.calloc(UNIFORM_SIZE);
            // cornerRays must hold at least 12 floats: four xyz rays, each padded to a vec4 with w
            // = 0. For example, ray i=2 reads indices 6 to 8 and writes bytes 32 to 47.
            float[] corners = params.cornerRays();
            for (int i = 0; i < 4; i++) {
                int source = i * 3;
                int target = OFFSET_CORNERS + i * VECTOR_SIZE;
                buffer.putFloat(target, corners[source]);
                buffer.putFloat(target + 4, corners[source + 1]);
                buffer.putFloat(target + 8, corners[source + 2]);
                buffer.putFloat(target + 12, 0.0f);
            }
            buffer.putFloat(OFFSET_MISC, params.time());
            buffer.putFloat(OFFSET_MISC + 4, params.width());
            buffer.putFloat(OFFSET_MISC + 8, params.height());
            buffer.putFloat(OFFSET_MISC + 12, params.brightness());
            buffer.putFloat(OFFSET_COLOR_PRIMARY, params.primaryRed());
            buffer.putFloat(OFFSET_COLOR_PRIMARY + 4, params.primaryGreen());
            buffer.putFloat(OFFSET_COLOR_PRIMARY + 8, params.primaryBlue());
            buffer.putFloat(OFFSET_COLOR_PRIMARY + 12, params.gradientMode());
            buffer.putFloat(OFFSET_COLOR_SECONDARY, params.secondaryRed());
            buffer.putFloat(OFFSET_COLOR_SECONDARY + 4, params.secondaryGreen());
            buffer.putFloat(OFFSET_COLOR_SECONDARY + 8, params.secondaryBlue());
            // The sky type is passed to shaders as a float in the w lane of the secondary color.
            buffer.putFloat(OFFSET_COLOR_SECONDARY + 12, type);
            buffer.putFloat(OFFSET_TAA, temporal ? jitterX : 0.0f);
            buffer.putFloat(OFFSET_TAA + 4, temporal ? jitterY : 0.0f);
            // Flag telling the shader whether the bound history texture may be blended in. It is 0
            // on the first frame, after a type change and after a resize.
            buffer.putFloat(OFFSET_TAA + 8, historyUsable ? 1.0f : 0.0f);
            buffer.putFloat(OFFSET_TAA + 12, taaSequence);
            // JOML writes the 16 floats column-major at the absolute byte offset 128 without
            // moving the buffer position.
            PREVIOUS_VIEW_PROJECTION.get(OFFSET_PREV_VIEW_PROJ, buffer);
            buffer.putFloat(OFFSET_EXTRA, params.alpha());
            buffer.putFloat(OFFSET_EXTRA + 4, params.fullDome());
            buffer.position(0);
            encoder.writeToBuffer(uniformBuffer.slice(0, UNIFORM_SIZE), buffer);
        }
    }

    /**
     * Draws the chosen sky type into the write slot with no depth attachment. Temporal types also
     * get a repeat-wrapped noise texture and the read slot as history, matching the layout built
     * in ensurePipelines.
     */
    private static void marchSky(CommandEncoder encoder, int type, boolean temporal, int write, int read) {
        try (RenderPass pass = encoder.createRenderPass(MARCH_PASS_LABELS[type], MARCH_TEXTURE_VIEWS[write], Optional.empty())) {
            pass.setPipeline(MARCH_PIPELINES[type]);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            if (temporal) {
                pass.bindTexture(noiseSampler(type), noiseView(type), repeatSampler());
                pass.bindTexture(SAMPLER_HISTORY, MARCH_TEXTURE_VIEWS[read], linearSampler());
            }
            drawFullscreen(pass);
        }
    }

    /**
     * Downsamples the march output through six levels, each pass reading the previous level. For a
     * 960x540 source, the levels are 480x270, 240x135, 120x67, 60x33, 30x16 and 15x8.
     */
    private static void buildBloom(CommandEncoder encoder, GpuTextureView source, boolean highDynamicRange) {
        GpuTextureView input = source;
        int sourceWidth = marchWidth;
        int sourceHeight = marchHeight;
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            // For example, starfall (non-HDR) cuts level 0 at 0.28, while HDR types pass
            // everything at every level.
            float threshold = !highDynamicRange && i == 0 ? BLOOM_THRESHOLD : 0.0f;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer buffer = stack.calloc(BLOOM_UNIFORM_SIZE);
                // Texel size of the texture being read, not the target. Level 0 uses the march
                // size, and later levels use the previous bloom level's size.
                buffer.putFloat(0, 1.0f / sourceWidth);
                buffer.putFloat(4, 1.0f / sourceHeight);
                buffer.putFloat(8, threshold);
                buffer.putFloat(12, highDynamicRange ? 1.0f : 0.0f);
                buffer.position(0);
                // The same 16-byte uniform buffer is rewritten before every level's pass.
                encoder.writeToBuffer(bloomUniformBuffer.slice(0, BLOOM_UNIFORM_SIZE), buffer);
            }
            try (RenderPass pass = encoder.createRenderPass(BLOOM_PASS_LABELS[i], BLOOM_TEXTURE_VIEWS[i], Optional.empty())) {
                pass.setPipeline(bloomPipeline);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform(BLOOM_UNIFORM_BLOCK, bloomUniformBuffer);
                pass.bindTexture(SAMPLER_SOURCE, input, linearSampler());
                drawFullscreen(pass);
            }
            // The level just written becomes the input for the next, smaller level.
            input = BLOOM_TEXTURE_VIEWS[i];
            sourceWidth = BLOOM_WIDTHS[i];
            sourceHeight = BLOOM_HEIGHTS[i];
        }
    }

    /**
     * Reads all six bloom levels at once into the half-float combined target, which has the size
     * of bloom level 0.
     */
    private static void combineBloom(CommandEncoder encoder) {
        try (RenderPass pass = encoder.createRenderPass(BLOOM_COMBINE_PASS_LABEL, bloomCombinedView, Optional.empty())) {
            pass.setPipeline(bloomCombinePipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            for (int i = 0; i < BLOOM_LEVELS; i++) {
                pass.bindTexture(BLOOM_SAMPLER_NAMES[i], BLOOM_TEXTURE_VIEWS[i], linearSampler());
            }
            drawFullscreen(pass);
        }
    }

    /**
     * Blends the sky onto the caller's color target. The depth texture is read with nearest
     * filtering, so depth values are taken per texel and never interpolated between neighbors.
     */
    private static void composite(CommandEncoder encoder, SkyParams params, int write) {
        try (RenderPass pass = encoder.createRenderPass(COMPOSITE_PASS_LABEL, params.colorTarget(), Optional.empty())) {
            pass.setPipeline(compositePipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
            pass.bindTexture(SAMPLER_DEPTH, params.depthTarget(), nearestSampler());
            pass.bindTexture(SAMPLER_SKY, MARCH_TEXTURE_VIEWS[write], linearSampler());
            pass.bindTexture(SAMPLER_BLOOM, bloomCombinedView, linearSampler());
            drawFullscreen(pass);
        }
    }

    private static void drawFullscreen(RenderPass pass) {
        pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
    }

    /**
     * Builds, on first use, the march pipeline for this type and the three shared pipelines. It
     * then ensures the uniform buffers and, for temporal types, the noise textures. Each layout
     * lists exactly the uniform block and samplers its pass binds. Returns false after calling
     * fail.
     */
    private static boolean ensurePipelines(int type) {
        try {
            if (MARCH_PIPELINES[type] == null) {
                BindGroupLayout.Builder layout = BindGroupLayout.builder()
                        .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER);
                // Temporal types add a noise sampler and the history sampler. End beams use
                // SmoothNoiseTex, and the black hole uses NoiseTex, matching noiseSampler and
                // noiseView.
                if (isTemporal(type)) {
                    layout.withSampler(noiseSampler(type)).withSampler(SAMPLER_HISTORY);
                }
                MARCH_PIPELINES[type] = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(MARCH_PIPELINE_IDS[type])
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(MARCH_SHADERS[type])
                        .withBindGroupLayout(layout.build())
                        .withColorTargetState(new ColorTargetState(Optional.empty(), MARCH_FORMAT, 15))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            // The bloom downsample pipeline targets MARCH_FORMAT, the format its six level
            // textures are created with in ensureTargets.
            if (bloomPipeline == null) {
                bloomPipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(BLOOM_PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(BLOOM_SHADER)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform(BLOOM_UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                                .withSampler(SAMPLER_SOURCE)
                                .build())
                        .withColorTargetState(new ColorTargetState(Optional.empty(), MARCH_FORMAT, 15))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            // The sampler list comes from BLOOM_SAMPLER_NAMES, the same array combineBloom binds
            // from. Its target format matches bloomCombinedTexture.
            if (bloomCombinePipeline == null) {
                BindGroupLayout.Builder layout = BindGroupLayout.builder()
                        .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER);
                for (String name : BLOOM_SAMPLER_NAMES) {
                    layout.withSampler(name);
                }
                bloomCombinePipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(BLOOM_COMBINE_PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(BLOOM_COMBINE_SHADER)
                        .withBindGroupLayout(layout.build())
                        .withColorTargetState(new ColorTargetState(Optional.empty(), BLOOM_COMBINED_FORMAT, 15))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            // Only the composite pipeline enables blending, using the translucent blend function
            // onto the caller's target.
            if (compositePipeline == null) {
                compositePipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(COMPOSITE_PIPELINE_ID)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(COMPOSITE_SHADER)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                                .withSampler(SAMPLER_DEPTH)
                                .withSampler(SAMPLER_SKY)
                                .withSampler(SAMPLER_BLOOM)
                                .build())
                        .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), COMPOSITE_FORMAT, 15))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            ensureUniformBuffers();
            if (isTemporal(type)) {
                ensureNoiseTextures();
            }
            return true;
        } catch (Throwable throwable) {
            fail(PIPELINE_FAILURE, throwable);
            return false;
        }
    }

    /**
     * Recreates each uniform buffer when it is missing or has been closed. Closing first clears
     * any stale closed handle before replacement.
     */
    private static void ensureUniformBuffers() {
        GpuDevice device = RenderSystem.getDevice();
        if (uniformBuffer == null || uniformBuffer.isClosed()) {
            closeUniformBuffer();
            uniformBuffer = device.createBuffer(UNIFORM_LABEL, UNIFORM_USAGE, UNIFORM_SIZE);
        }
        if (bloomUniformBuffer == null || bloomUniformBuffer.isClosed()) {
            closeBloomUniformBuffer();
            bloomUniformBuffer = device.createBuffer(BLOOM_UNIFORM_LABEL, UNIFORM_USAGE, BLOOM_UNIFORM_SIZE);
        }
    }

    /**
     * Returns false when no device exists yet. Existing targets are reused only when both march
     * textures exist and the full size and scale are unchanged. Otherwise every target is closed
     * and rebuilt.
     */
    private static boolean ensureTargets(int width, int height, int scale) {
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return false;
        }
        if (MARCH_TEXTURES[0] != null && MARCH_TEXTURES[1] != null
                && fullWidth == width && fullHeight == height && currentScale == scale) {
            return true;
        }
        closeTargets();
        // Integer division can reach zero, so the size is clamped. For example, a width of 1 at
        // scale 2 gives 0, which becomes 1.
        int targetMarchWidth = Math.max(MIN_TARGET_SIZE, width / scale);
        int targetMarchHeight = Math.max(MIN_TARGET_SIZE, height / scale);
        for (int i = 0; i < HISTORY_SLOTS; i++) {
            MARCH_TEXTURES[i] = device.createTexture(MARCH_TEXTURE_LABELS[i], MARCH_TEXTURE_USAGE, MARCH_FORMAT, targetMarchWidth, targetMarchHeight, TEXTURE_DEPTH, TEXTURE_MIP_LEVELS);
            MARCH_TEXTURE_VIEWS[i] = device.createTextureView(MARCH_TEXTURES[i]);
        }
        int bloomWidth = targetMarchWidth;
        int bloomHeight = targetMarchHeight;
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            // Sizes are halved before creation, so level 0 is already half the march size rather
            // than equal to it.
            bloomWidth = Math.max(MIN_TARGET_SIZE, bloomWidth / BLOOM_DIVISOR);
            bloomHeight = Math.max(MIN_TARGET_SIZE, bloomHeight / BLOOM_DIVISOR);
            BLOOM_TEXTURES[i] = device.createTexture(BLOOM_TEXTURE_LABELS[i], MARCH_TEXTURE_USAGE, MARCH_FORMAT, bloomWidth, bloomHeight, TEXTURE_DEPTH, TEXTURE_MIP_LEVELS);
            BLOOM_TEXTURE_VIEWS[i] = device.createTextureView(BLOOM_TEXTURES[i]);
            BLOOM_WIDTHS[i] = bloomWidth;
            BLOOM_HEIGHTS[i] = bloomHeight;
        }
        bloomCombinedTexture = device.createTexture(BLOOM_COMBINED_LABEL, MARCH_TEXTURE_USAGE, BLOOM_COMBINED_FORMAT, BLOOM_WIDTHS[0], BLOOM_HEIGHTS[0], TEXTURE_DEPTH, TEXTURE_MIP_LEVELS);
        bloomCombinedView = device.createTextureView(bloomCombinedTexture);
        fullWidth = width;
        fullHeight = height;
        marchWidth = targetMarchWidth;
        marchHeight = targetMarchHeight;
        currentScale = scale;
        // Freshly created textures hold no previous frame, so history must not be sampled until
        // one frame completes.
        historyValid = false;
        return true;
    }

    /**
     * Generates both noise textures once. If either is missing or closed, both are closed and
     * regenerated from the same seeds, giving identical content.
     */
    private static void ensureNoiseTextures() {
        if (noiseTexture != null && !noiseTexture.isClosed()
                && smoothNoiseTexture != null && !smoothNoiseTexture.isClosed()) {
            return;
        }
        closeNoiseTexture();
        GpuDevice device = RenderSystem.getDevice();
        int texelCount = NOISE_SIZE * NOISE_SIZE;
        // White noise values are in 0 to 255. The fixed seed makes the sequence reproducible.
        int[] white = new int[texelCount];
        Random random = new Random(NOISE_SEED);
        for (int i = 0; i < texelCount; i++) {
            white[i] = random.nextInt(NOISE_CHANNEL_RANGE);
        }
        int[] smooth = smoothNoise();
        // Native buffers from memAlloc are not garbage collected. The finally block frees them
        // even when texture creation throws.
        ByteBuffer noiseBuffer = MemoryUtil.memAlloc(texelCount * NOISE_PAIR_CHANNELS);
        ByteBuffer smoothBuffer = MemoryUtil.memAlloc(texelCount);
        try {
            for (int y = 0; y < NOISE_SIZE; y++) {
                for (int x = 0; x < NOISE_SIZE; x++) {
                    // The second channel repeats the white noise, shifted by a fixed offset with wrap-around.
                    int offsetX = Math.floorMod(x - NOISE_SHIFT_X, NOISE_SIZE);
                    // For example, texel (0, 0) takes its second channel from (219, 239).
                    int offsetY = Math.floorMod(y - NOISE_SHIFT_Y, NOISE_SIZE);
                    int index = y * NOISE_SIZE + x;
                    // Values 128 to 255 become negative Java bytes, but the stored bit pattern
                    // still reads back as the same unsigned channel value.
                    noiseBuffer.put(index * NOISE_PAIR_CHANNELS, (byte) white[index]);
                    noiseBuffer.put(index * NOISE_PAIR_CHANNELS + 1, (byte) white[offsetY * NOISE_SIZE + offsetX]);
                    smoothBuffer.put(index, (byte) smooth[index]);
                }
            }
            CommandEncoder encoder = device.createCommandEncoder();
            noiseTexture = device.createTexture(NOISE_LABEL, NOISE_TEXTURE_USAGE, NOISE_PAIR_FORMAT, NOISE_SIZE, NOISE_SIZE, TEXTURE_DEPTH, TEXTURE_MIP_LEVELS);
            encoder.writeToTexture(noiseTexture, noiseBuffer, TEXTURE_MIP_LEVEL, TEXTURE_LAYER, 0, 0, NOISE_SIZE, NOISE_SIZE);
            noiseTextureView = device.createTextureView(noiseTexture);
            smoothNoiseTexture = device.createTexture(SMOOTH_NOISE_LABEL, NOISE_TEXTURE_USAGE, SMOOTH_NOISE_FORMAT, NOISE_SIZE, NOISE_SIZE, TEXTURE_DEPTH, TEXTURE_MIP_LEVELS);
            encoder.writeToTexture(smoothNoiseTexture, smoothBuffer, TEXTURE_MIP_LEVEL, TEXTURE_LAYER, 0, 0, NOISE_SIZE, NOISE_SIZE);
            smoothNoiseTextureView = device.createTextureView(smoothNoiseTexture);
        } finally {
            MemoryUtil.memFree(noiseBuffer);
            MemoryUtil.memFree(smoothBuffer);
        }
    }

    /**
     * End beams sample the smooth noise, and every other temporal type samples the two-channel
     * white noise. noiseView pairs with this choice.
     */
    private static String noiseSampler(int type) {
        return type == TYPE_END_BEAMS ? SAMPLER_SMOOTH_NOISE : SAMPLER_NOISE;
    }

    private static GpuTextureView noiseView(int type) {
        return type == TYPE_END_BEAMS ? smoothNoiseTextureView : noiseTextureView;
    }

    /**
     * Sums four octaves of value noise with a tiling lattice, then normalizes by the total
     * amplitude 1.875 into 0 to 255. At octave 0 the step is 4/256, so x=255 maps to about 3.98
     * and blends lattice cell 3 into the wrapped cell 0, keeping the texture seamless.
     */
    private static int[] smoothNoise() {
        float[] accumulator = new float[NOISE_SIZE * NOISE_SIZE];
        Random random = new Random(SMOOTH_NOISE_SEED);
        float amplitude = 1.0f;
        float total = 0.0f;
        for (int octave = 0; octave < SMOOTH_NOISE_OCTAVES; octave++) {
            int frequency = SMOOTH_NOISE_BASE_FREQUENCY << octave;
            float[] values = new float[frequency * frequency];
            for (int i = 0; i < values.length; i++) {
                values[i] = random.nextFloat();
            }
            float step = frequency / (float) NOISE_SIZE;
            for (int y = 0; y < NOISE_SIZE; y++) {
                for (int x = 0; x < NOISE_SIZE; x++) {
                    accumulator[y * NOISE_SIZE + x] += amplitude * sampleLattice(values, frequency, x * step, y * step);
                }
            }
            total += amplitude;
            amplitude *= SMOOTH_NOISE_GAIN;
        }
        int[] result = new int[accumulator.length];
        for (int i = 0; i < accumulator.length; i++) {
            // nextFloat is below 1 and the weights are normalized, so the sum stays in [0, 1). The
            // clamp keeps rounding within the byte range.
            result[i] = Math.clamp(Math.round(accumulator[i] / total * 255.0f), 0, 255);
        }
        return result;
    }

    /**
     * Bilinear interpolation of the four surrounding lattice values with smoothstep weights.
     * floorMod wraps indices so the lattice tiles. For example, x=1.5 gives x0=1 and
     * tx=smoothstep(0.5)=0.5.
     */
    private static float sampleLattice(float[] values, int frequency, float x, float y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float tx = smoothstep(x - x0);
        float ty = smoothstep(y - y0);
        int ix0 = Math.floorMod(x0, frequency);
        int iy0 = Math.floorMod(y0, frequency);
        int ix1 = Math.floorMod(x0 + 1, frequency);
        int iy1 = Math.floorMod(y0 + 1, frequency);
        float v00 = values[iy0 * frequency + ix0];
        float v10 = values[iy0 * frequency + ix1];
        float v01 = values[iy1 * frequency + ix0];
        float v11 = values[iy1 * frequency + ix1];
        float a = v00 + (v10 - v00) * tx;
        float b = v01 + (v11 - v01) * tx;
        return a + (b - a) * ty;
    }

    /**
     * For example, 0.25 gives 0.0625 × (3 − 0.5) = 0.15625. The inputs 0 and 1 map to themselves.
     */
    private static float smoothstep(float value) {
        return value * value * (SMOOTHSTEP_SCALE - SMOOTHSTEP_SLOPE * value);
    }

    /**
     * Radical inverse of index in the given base. Index 3 in base 2 gives 0.5 + 0.25 = 0.75. Index
     * 0 returns 0, which is why callers start the sequence at 1.
     */
    private static float halton(int index, int base) {
        float result = 0.0f;
        float factor = 1.0f;
        int value = index;
        while (value > 0) {
            factor /= base;
            result += factor * (value % base);
            value /= base;
        }
        return result;
    }

    /**
     * Every shader and pipeline identifier is placed in the mod's own namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /**
     * Each lambda captures the label string created in its own iteration, so every supplier
     * returns its own index.
     */
    private static Supplier<String>[] marchPassLabels() {
        @SuppressWarnings("unchecked")
        Supplier<String>[] labels = new Supplier[TYPE_COUNT];
        for (int i = 0; i < TYPE_COUNT; i++) {
            String label = "evolution_customsky_march_" + i;
            labels[i] = () -> label;
        }
        return labels;
    }

    private static Supplier<String>[] bloomPassLabels() {
        @SuppressWarnings("unchecked")
        Supplier<String>[] labels = new Supplier[BLOOM_LEVELS];
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            String label = "evolution_customsky_bloom_" + i;
            labels[i] = () -> label;
        }
        return labels;
    }

    private static Supplier<String>[] marchTextureLabels() {
        @SuppressWarnings("unchecked")
        Supplier<String>[] labels = new Supplier[HISTORY_SLOTS];
        for (int i = 0; i < HISTORY_SLOTS; i++) {
            String label = "evolution_customsky_target_" + i;
            labels[i] = () -> label;
        }
        return labels;
    }

    private static Supplier<String>[] bloomTextureLabels() {
        @SuppressWarnings("unchecked")
        Supplier<String>[] labels = new Supplier[BLOOM_LEVELS];
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            String label = "evolution_customsky_bloom_target_" + i;
            labels[i] = () -> label;
        }
        return labels;
    }

    /**
     * Produces Bloom0 to Bloom5. Both the combine pipeline layout and combineBloom's bindings read
     * this array.
     */
    private static String[] bloomSamplerNames() {
        String[] names = new String[BLOOM_LEVELS];
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            names[i] = SAMPLER_BLOOM_PREFIX + i;
        }
        return names;
    }

    /**
     * Render-target reads clamp at the edges, so bloom and history never wrap across the screen.
     * Only the noise lookup uses the repeating sampler.
     */
    private static GpuSampler linearSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static GpuSampler nearestSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    private static GpuSampler repeatSampler() {
        return RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
    }

    /**
     * Sets the disable flag first, then logs and frees all targets, buffers and noise textures. It
     * clears the pipeline references so nothing built before the failure is reused.
     */
    private static void fail(String message, Throwable throwable) {
        disabledAfterError = true;
        EvoLog.error(LogCategory.SHADER, message, throwable);
        closeTargets();
        closeUniformBuffer();
        closeBloomUniformBuffer();
        closeNoiseTexture();
        for (int i = 0; i < TYPE_COUNT; i++) {
            MARCH_PIPELINES[i] = null;
        }
        compositePipeline = null;
        bloomPipeline = null;
        bloomCombinePipeline = null;
    }

    /**
     * Closes each view before its texture, skips null entries so repeated calls are harmless, and
     * resets the size fields to their unallocated sentinels.
     */
    private static void closeTargets() {
        for (int i = 0; i < HISTORY_SLOTS; i++) {
            if (MARCH_TEXTURE_VIEWS[i] != null) {
                MARCH_TEXTURE_VIEWS[i].close();
                MARCH_TEXTURE_VIEWS[i] = null;
            }
            if (MARCH_TEXTURES[i] != null) {
                MARCH_TEXTURES[i].close();
                MARCH_TEXTURES[i] = null;
            }
        }
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            if (BLOOM_TEXTURE_VIEWS[i] != null) {
                BLOOM_TEXTURE_VIEWS[i].close();
                BLOOM_TEXTURE_VIEWS[i] = null;
            }
            if (BLOOM_TEXTURES[i] != null) {
                BLOOM_TEXTURES[i].close();
                BLOOM_TEXTURES[i] = null;
            }
            BLOOM_WIDTHS[i] = 0;
            BLOOM_HEIGHTS[i] = 0;
        }
        if (bloomCombinedView != null) {
            bloomCombinedView.close();
            bloomCombinedView = null;
        }
        if (bloomCombinedTexture != null) {
            bloomCombinedTexture.close();
            bloomCombinedTexture = null;
        }
        fullWidth = -1;
        fullHeight = -1;
        marchWidth = -1;
        marchHeight = -1;
        currentScale = -1;
        historyValid = false;
    }

    /**
     * Null-safe close helpers that also clear the field, so the ensure methods see the resource as
     * missing and recreate it.
     */
    private static void closeUniformBuffer() {
        if (uniformBuffer != null) {
            uniformBuffer.close();
            uniformBuffer = null;
        }
    }

    private static void closeBloomUniformBuffer() {
        if (bloomUniformBuffer != null) {
            bloomUniformBuffer.close();
            bloomUniformBuffer = null;
        }
    }

    /**
     * Closes each noise view before its texture, clearing all four fields. The next
     * ensureNoiseTextures call then regenerates both textures.
     */
    private static void closeNoiseTexture() {
        if (noiseTextureView != null) {
            noiseTextureView.close();
            noiseTextureView = null;
        }
        if (noiseTexture != null) {
            noiseTexture.close();
            noiseTexture = null;
        }
        if (smoothNoiseTextureView != null) {
            smoothNoiseTextureView.close();
            smoothNoiseTextureView = null;
        }
        if (smoothNoiseTexture != null) {
            smoothNoiseTexture.close();
            smoothNoiseTexture = null;
        }
    }
}
