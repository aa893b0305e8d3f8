/*
 * Renders the game's main color target into a small offscreen texture with a full-screen downscale
 * shader, then copies that texture into a pooled GPU buffer and hands the pixels to a PixelSink. A
 * frame runs in a fixed order: the pipeline and uniform buffer are set up, the target is sized,
 * uniforms are written, the render pass runs, and an asynchronous copy is queued. The copy
 * callback maps the buffer, flips the rows into a sink-supplied array and returns the buffer to
 * the pool. The inFlight and createdBuffers counters, both capped by maxInFlight, are shared
 * between the submit side and the callbacks. Any setup or frame error disables the capture for
 * good.
 */
package evo.systems.replay;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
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

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.util.MinecraftAccess;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryStack;

/**
 * Captures the main render target into small tightly packed RGBA pixels.
 */
public final class GpuFrameCapture {
    private static final String NAMESPACE = "evolution";
    private static final String UNIFORM_BLOCK = "ReplayParams";
    private static final String SAMPLER_SOURCE = "SourceTex";
    private static final Identifier VERTEX_SHADER = id("core/replay/fullscreen");
    private static final Identifier FRAGMENT_SHADER = id("core/replay/downscale");
    private static final String PIPELINE_FAILURE = "gpu frame capture pipeline setup failed for {}";
    private static final String FRAME_FAILURE = "gpu frame capture frame failed for {}";
    private static final String READBACK_FAILURE = "gpu frame capture readback failed for {}";

    private static final GpuFormat TARGET_FORMAT = GpuFormat.RGBA8_UNORM;
    private static final int TARGET_USAGE = 14;
    private static final int UNIFORM_USAGE = 136;
    private static final int READBACK_USAGE = 9;
    private static final int UNIFORM_SIZE = 16;
    private static final int FLOAT_SIZE = 4;
    private static final int TEXTURE_DEPTH = 1;
    private static final int TEXTURE_MIP_LEVELS = 1;
    private static final int COPY_MIP_LEVEL = 0;
    private static final long COPY_OFFSET = 0L;
    private static final int BYTES_PER_PIXEL = 4;
    private static final int FULLSCREEN_VERTEX_COUNT = 3;
    private static final int INSTANCE_COUNT = 1;
    private static final int FIRST_VERTEX = 0;
    private static final int FIRST_INSTANCE = 0;
    /**
     * Every dimension is raised to at least 16 and then has its lowest bit cleared by EVEN_MASK,
     * so it is rounded down to an even number, for example 225 becomes 224.
     */
    private static final int MIN_DIMENSION = 16;
    private static final int EVEN_MASK = ~1;

    private final String name;
    private final Identifier pipelineId;
    private final int maxInFlight;
    private final Supplier<String> uniformLabel;
    private final Supplier<String> targetLabel;
    private final Supplier<String> readbackLabel;
    private final Supplier<String> passLabel;
    /**
     * Idle readback buffers, all sized for the current target, that are reused by borrowBuffer and
     * refilled by recycleBuffer.
     */
    private final ArrayDeque<GpuBuffer> readbackPool = new ArrayDeque<>();

    private RenderPipeline pipeline;
    private GpuBuffer uniformBuffer;
    private GpuTexture target;
    private GpuTextureView targetView;
    private int targetWidth = -1;
    private int targetHeight = -1;
    /**
     * Counts copies that are queued but whose callback has not yet run. At maxInFlight or above,
     * new frames are dropped.
     */
    private int inFlight;
    /**
     * Counts live readback buffers, whether pooled or in use, so that borrowBuffer never creates
     * more than maxInFlight of them.
     */
    private int createdBuffers;
    private long droppedFrames;
    /**
     * Set only by fail. Once set, both capture methods return false until a new instance is made.
     */
    private boolean disabledAfterError;

    /**
     * The name is part of the pipeline id and of every GPU label. The labels are passed as
     * suppliers because the device calls take suppliers.
     */
    public GpuFrameCapture(String name, int maxInFlight) {
        this.name = name;
        this.pipelineId = id("pipeline/capture/" + name);
        this.maxInFlight = maxInFlight;
        this.uniformLabel = () -> "evolution_" + name + "_uniforms";
        this.targetLabel = () -> "evolution_" + name + "_target";
        this.readbackLabel = () -> "evolution_" + name + "_readback";
        this.passLabel = () -> "evolution_" + name + "_downscale";
    }

    /**
     * Derives an even-sized target from a requested height while keeping the source aspect ratio,
     * then delegates to captureExact. Returns false when disabled, when there is no usable source,
     * or when the frame is dropped.
     */
    public boolean capture(int targetHeight, PixelSink sink) {
        if (this.disabledAfterError) {
            return false;
        }
        RenderTarget source = MinecraftAccess.mc.gameRenderer.mainRenderTarget();
        if (source == null || source.width <= 0 || source.height <= 0 || source.getColorTextureView() == null) {
            return false;
        }

        // With a 1920x1080 source and a request of 360, the height stays 360 and the width is
        // round(360 * 1.7778) = 640. A request above the source height is capped to that height.
        int clampedHeight = Math.max(MIN_DIMENSION, Math.min(targetHeight, source.height)) & EVEN_MASK;
        int clampedWidth = Math.max(MIN_DIMENSION,
                Math.round(clampedHeight * ((float) source.width / source.height))) & EVEN_MASK;
        return captureExact(clampedWidth, clampedHeight, sink);
    }

    /**
     * The order of the checks matters: the target can only be resized while nothing is in flight.
     * The in-flight cap is checked after the resize, so a dropped frame still leaves the target at
     * the new size.
     */
    public boolean captureExact(int targetWidth, int targetHeight, PixelSink sink) {
        if (this.disabledAfterError) {
            return false;
        }
        RenderTarget source = MinecraftAccess.mc.gameRenderer.mainRenderTarget();
        if (source == null || source.width <= 0 || source.height <= 0 || source.getColorTextureView() == null) {
            return false;
        }

        int clampedWidth = Math.max(MIN_DIMENSION, targetWidth) & EVEN_MASK;
        int clampedHeight = Math.max(MIN_DIMENSION, targetHeight) & EVEN_MASK;
        if (!ensurePipeline() || !ensureTarget(clampedWidth, clampedHeight)) {
            return false;
        }
        if (this.inFlight >= this.maxInFlight) {
            this.droppedFrames++;
            return false;
        }

        // The uniforms must be written before the pass that reads them. The copy is queued on the
        // same encoder after the pass, so it sees the downscaled image.
        try {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            writeUniforms(encoder, clampedWidth, clampedHeight);
            downscale(encoder, source);
            readback(encoder, clampedWidth, clampedHeight, sink);
            return true;
        } catch (Throwable e) {
            fail(FRAME_FAILURE, e);
            return false;
        }
    }

    public long droppedFrames() {
        return this.droppedFrames;
    }

    /**
     * Does nothing off the render thread. Buffers still held by pending copies are not in the
     * pool, and recycleBuffer closes them later because the target size is reset to -1.
     */
    public void release() {
        if (!RenderSystem.isOnRenderThread()) {
            return;
        }
        closeTarget();
        closeUniformBuffer();
        closePool();
    }

    /**
     * Draws three vertices with one instance, the full-screen triangle of the vertex shader, with
     * no depth attachment. The source is sampled with linear filtering and clamped to the edge.
     */
    private void downscale(CommandEncoder encoder, RenderTarget source) {
        try (RenderPass pass = encoder.createRenderPass(this.passLabel, this.targetView, Optional.empty())) {
            pass.setPipeline(this.pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM_BLOCK, this.uniformBuffer);
            pass.bindTexture(SAMPLER_SOURCE, source.getColorTextureView(), linearSampler());
            pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
        }
    }

    /**
     * If no buffer can be had, the frame is counted as dropped, yet captureExact still returns
     * true. The timestamp records when the copy was queued, not when it completes.
     */
    private void readback(CommandEncoder encoder, int width, int height, PixelSink sink) {
        GpuBuffer buffer = borrowBuffer(width * height * BYTES_PER_PIXEL);
        if (buffer == null) {
            this.droppedFrames++;
            return;
        }

        long timestampMs = System.currentTimeMillis();
        // inFlight is raised before the callback is registered, and complete lowers it, so that
        // ensureTarget will not replace the texture while a copy still reads from it.
        this.inFlight++;
        encoder.copyTextureToBuffer(this.target, buffer, COPY_OFFSET, () -> complete(buffer, width, height, timestampMs, sink),
                COPY_MIP_LEVEL);
    }

    /**
     * Runs when the copy finishes. It maps the buffer for reading only and always recycles it. A
     * sink array is delivered only if borrow returned one.
     */
    private void complete(GpuBuffer source, int width, int height, long timestampMs, PixelSink sink) {
        this.inFlight--;
        byte[] bytes = null;
        try (GpuBufferSlice.MappedView view = source.map(true, false)) {
            ByteBuffer pixels = view.data();
            int rowLength = width * BYTES_PER_PIXEL;
            bytes = sink.borrow(rowLength * height);
            // Flip rows vertically while copying out of the mapped buffer.
            for (int row = 0; row < height; row++) {
                // For height 360, output row 0 is read from offset 359 * rowLength, so the rows
                // are stored top row first.
                pixels.get((height - 1 - row) * rowLength, bytes, row * rowLength, rowLength);
            }
        } catch (Throwable e) {
            EvoLog.error(LogCategory.SHADER, READBACK_FAILURE, this.name, e);
        } finally {
            // Recycling happens in finally, so a failed map or copy still returns the buffer, or
            // closes it if it no longer fits.
            recycleBuffer(source);
        }
        // Any array the sink rejects goes back through discard, so a pooling sink can reclaim it.
        if (bytes != null && !sink.accept(bytes, width, height, timestampMs)) {
            sink.discard(bytes);
        }
    }

    /**
     * Pooled buffers of the wrong size, or already closed, are closed while searching. A new
     * buffer is created only while fewer than maxInFlight exist. Returns null at the cap or when
     * no device is available.
     */
    private GpuBuffer borrowBuffer(int bytes) {
        while (!this.readbackPool.isEmpty()) {
            GpuBuffer buffer = this.readbackPool.pollLast();
            if (!buffer.isClosed() && buffer.size() == bytes) {
                return buffer;
            }
            closeBuffer(buffer);
        }
        if (this.createdBuffers >= this.maxInFlight) {
            return null;
        }
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return null;
        }
        this.createdBuffers++;
        return device.createBuffer(this.readbackLabel, READBACK_USAGE, bytes);
    }

    /**
     * A buffer is kept only if it matches the current target size: 640 * 360 * 4 = 921600 bytes.
     * After a resize, or once the pool holds maxInFlight buffers, it is closed instead.
     */
    private void recycleBuffer(GpuBuffer buffer) {
        int byteSize = this.targetWidth * this.targetHeight * BYTES_PER_PIXEL;
        if (buffer.isClosed() || buffer.size() != byteSize || this.readbackPool.size() >= this.maxInFlight) {
            closeBuffer(buffer);
            return;
        }
        this.readbackPool.addLast(buffer);
    }

    private void closeBuffer(GpuBuffer buffer) {
        if (!buffer.isClosed()) {
            buffer.close();
        }
        // Every close, including those from closePool and from stale buffers, lowers the count
        // that borrowBuffer checks. The clamp at zero keeps it from going negative.
        this.createdBuffers = Math.max(0, this.createdBuffers - 1);
    }

    /**
     * Fills a zeroed 16-byte block whose first two floats are the texel size, 1/640 = 0.0015625
     * and 1/360 for a 640x360 target. The remaining eight bytes stay zero.
     */
    private void writeUniforms(CommandEncoder encoder, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.calloc(UNIFORM_SIZE);
            data.putFloat(0, 1.0F / width);
            data.putFloat(FLOAT_SIZE, 1.0F / height);
            data.position(0);
            encoder.writeToBuffer(this.uniformBuffer.slice(0L, UNIFORM_SIZE), data);
        }
    }

    /**
     * The pipeline is built once. The uniform buffer is recreated whenever it is missing or
     * closed. A failure here goes through fail, which disables the capture.
     */
    private boolean ensurePipeline() {
        try {
            if (this.pipeline == null) {
                this.pipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                        .withLocation(this.pipelineId)
                        .withVertexShader(VERTEX_SHADER)
                        .withFragmentShader(FRAGMENT_SHADER)
                        .withBindGroupLayout(BindGroupLayout.builder()
                                .withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
                                .withSampler(SAMPLER_SOURCE)
                                .build())
                        .withColorTargetState(new ColorTargetState(Optional.empty(), TARGET_FORMAT, 15))
                        .withDepthStencilState(Optional.empty())
                        .withCull(false)
                        .build();
            }
            GpuDevice device = RenderSystem.getDevice();
            if (this.uniformBuffer == null || this.uniformBuffer.isClosed()) {
                this.uniformBuffer = device.createBuffer(this.uniformLabel, UNIFORM_USAGE, UNIFORM_SIZE);
            }
            return true;
        } catch (Throwable e) {
            fail(PIPELINE_FAILURE, e);
            return false;
        }
    }

    /**
     * Returns at once when the size is unchanged. A resize is refused while copies are pending.
     * Otherwise the old texture and all pooled buffers are closed, because their size no longer
     * matches, before the new texture and view are created.
     */
    private boolean ensureTarget(int width, int height) {
        if (this.target != null && this.targetWidth == width && this.targetHeight == height) {
            return true;
        }
        if (this.inFlight > 0) {
            return false;
        }
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return false;
        }
        closeTarget();
        closePool();
        this.target = device.createTexture(this.targetLabel, TARGET_USAGE, TARGET_FORMAT, width, height, TEXTURE_DEPTH,
                TEXTURE_MIP_LEVELS);
        this.targetView = device.createTextureView(this.target);
        this.targetWidth = width;
        this.targetHeight = height;
        return true;
    }

    private void closeTarget() {
        if (this.targetView != null) {
            this.targetView.close();
            this.targetView = null;
        }
        if (this.target != null) {
            this.target.close();
            this.target = null;
        }
        this.targetWidth = -1;
        this.targetHeight = -1;
    }

    private void closeUniformBuffer() {
        if (this.uniformBuffer != null) {
            this.uniformBuffer.close();
            this.uniformBuffer = null;
        }
    }

    private void closePool() {
        while (!this.readbackPool.isEmpty()) {
            closeBuffer(this.readbackPool.pollLast());
        }
    }

    /**
     * Logs the error, releases every GPU resource, and clears the pipeline. Because
     * disabledAfterError is set first, no later capture tries to rebuild them.
     */
    private void fail(String message, Throwable e) {
        this.disabledAfterError = true;
        EvoLog.error(LogCategory.SHADER, message, this.name, e);
        closeTarget();
        closeUniformBuffer();
        closePool();
        this.pipeline = null;
    }

    /**
     * Fetched from the shared sampler cache on every pass rather than stored.
     */
    private static GpuSampler linearSampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /** Supplies pixel arrays for captured frames; arrays that {@link #accept} rejects are handed to {@link #discard}. */
    public interface PixelSink {
        /**
         * Asked for width * height * 4 bytes. complete fills the array with the captured rows, top
         * row first.
         */
        byte[] borrow(int size);

        /**
         * Receives the timestamp taken when the copy was queued. Returning false sends the array
         * to discard.
         */
        boolean accept(byte[] pixels, int width, int height, long timestampMs);

        void discard(byte[] pixels);
    }
}
