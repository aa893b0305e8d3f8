/*
 * Collects a frame's GUI draws into CPU staging buffers and replays them on the GPU in recording
 * order. A frame runs begin, then for each draw a uniform or shape write, beginCommand, any
 * recordSampler calls and one of endCommand, recordColorQuad or recordShapeQuad, and finally end,
 * which flushes. Each draw becomes one row of parallel per-command arrays that point into three
 * GPU buffers (vertices, per-draw uniform blocks, shape chunks) and into a shared sampler pool. A
 * GPU buffer that would overflow mid-frame triggers a flush and is replaced; the old buffer is
 * closed at the next begin. flush uploads only newly staged bytes, splits rows into render passes
 * by target and merges adjacent equivalent draws.
 */
package evo.render.shader;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fc;

/**
 * Buffers every GUI shader draw of a frame into shared vertex, uniform and shape buffers and renders
 * them on flush. Commands keep their recording order; consecutive commands with the same colour and
 * depth target share one render pass, and adjacent equivalent commands are merged into one draw.
 */
public final class GuiBatchRenderer {

	/**
	 * Binding names used by emitPass for the per-draw uniform slice and the transform slice.
	 */
	private static final String EVOLUTION_UNIFORMS_NAME = "EvolutionUniforms";
	private static final String DYNAMIC_TRANSFORMS_NAME = "DynamicTransforms";

	private static final Supplier<String> PASS_LABEL = () -> "evolution_gui_batch";
	private static final Supplier<String> VERTEX_BUFFER_LABEL = () -> "evolution_gui_batch_vertices";
	private static final Supplier<String> UNIFORM_BUFFER_LABEL = () -> "evolution_gui_batch_uniforms";

	/** Initial command capacity; the record arrays grow when exceeded. */
	private static final int INITIAL_COMMANDS = 256;
	/**
	 * Starting size of the sampler pool; recordSampler doubles it when full.
	 */
	private static final int INITIAL_SAMPLERS = 512;

	/** Floor for (re)allocated vertex/uniform buffers. */
	private static final int MIN_VERTEX_BYTES = 131072;
	/**
	 * Minimum GPU uniform buffer size in blocks; the byte size is this times the aligned block
	 * size, while the staging buffer starts at 256 bytes per block and grows on demand.
	 */
	private static final int MIN_UNIFORM_BLOCKS = 512;

	/**
	 * Sentinel for no staged or bound block; real offsets are never negative.
	 */
	static final int NO_OFFSET = -1;

	/** Per-command scissor record slot layout: x, y, width, height. */
	private static final int SCISSOR_STRIDE = 4;
	private static final int SCISSOR_X = 0;
	private static final int SCISSOR_Y = 1;
	private static final int SCISSOR_WIDTH = 2;
	private static final int SCISSOR_HEIGHT = 3;

	/** Vertex formats this renderer serializes, by stride. */
	private static final int POSITION_COLOR_STRIDE = 16;
	private static final int POSITION_TEX_COLOR_STRIDE = 24;

	// ── Shape storage ──
	/**
	 * Shape uniform values are flattened into this shared uniform buffer, separate from the per-quad
	 * {@link #uniformBuffer} blocks. Every shape uniform set (176 bytes / 11 vec4) is written into
	 * one of a few large chunks of {@link #SHAPES_PER_CHUNK} slots; a shape quad binds the whole
	 * chunk and the shader picks its slot from the index carried in the vertex. Uniform state is
	 * therefore bound once per chunk rather than once per quad.
	 */
	private static final int SHAPE_VEC4_COUNT = 11;
	private static final int SHAPE_STRIDE_BYTES = SHAPE_VEC4_COUNT * 16; // 176
	private static final int SHAPES_PER_CHUNK = 90;
	private static final int SHAPE_CHUNK_BYTES = SHAPES_PER_CHUNK * SHAPE_STRIDE_BYTES; // 15840
	/**
	 * Minimum shape buffer size in chunks, each counted at the aligned chunk stride.
	 */
	private static final int MIN_SHAPE_CHUNKS = 8;
	static final String SHAPE_UNIFORMS_NAME = "EvoShapes";
	private static final Supplier<String> SHAPE_BUFFER_LABEL = () -> "evolution_gui_batch_shapes";

	/** Quad = 4 vertices, 6 indices. */
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int QUAD_INDEX_COUNT = 6;

	/**
	 * GPU copy of vertexStaging; commands address it by the byte offsets stored in vertexOffsets.
	 */
	private static GpuBuffer vertexBuffer;
	/**
	 * Byte size of vertexBuffer. Rollovers are decided against this value, not against the staging
	 * capacity.
	 */
	private static int vertexBufferCapacity;
	/**
	 * Position is the next free byte and also the staged length; cleared each frame and on
	 * rollover.
	 */
	private static ByteBuffer vertexStaging = allocate(MIN_VERTEX_BYTES);
	/** High-water byte mark already uploaded, so flush writes only the newly staged range. */
	private static int vertexUploadedBytes;
	/** Bytes staged since {@link #begin()} and the total of the previous frame, for buffer sizing. */
	private static int frameVertexBytes;
	private static int peakVertexBytes;

	/**
	 * Per-draw uniform blocks, addressed by the offsets that writeUniforms returns.
	 */
	private static GpuBuffer uniformBuffer;
	private static int uniformBufferCapacity;
	/** Each command's uniform block in its own slot, aligned to the device's uniform offset alignment. */
	private static int uniformBlockSize;
	private static ByteBuffer uniformStaging = allocate(MIN_UNIFORM_BLOCKS * 256);
	/** High-water byte mark already uploaded, so flush writes only the newly staged range. */
	private static int uniformUploadedBytes;
	/** Bytes staged since {@link #begin()} and the total of the previous frame, for buffer sizing. */
	private static int frameUniformBytes;
	private static int peakUniformBytes;
	/** Offset of the most recently staged block, so identical consecutive blocks are de-duplicated. */
	private static int lastUniformOffset = NO_OFFSET;
	/** Bumped on every begin and uniform-buffer rollover; cached uniform offsets must not survive it. */
	private static int uniformGeneration;

	/**
	 * Holds shape chunks; shape commands bind one whole chunk from here.
	 */
	private static GpuBuffer shapeBuffer;
	/** Shape-buffer capacity in bytes (a whole number of aligned chunks). */
	private static int shapeBufferCapacity;
	/**
	 * SHAPE_CHUNK_BYTES rounded up to the device's uniform offset alignment, computed once; 0
	 * means not yet computed. Padding between a chunk's end and the next chunk is never written.
	 */
	private static int shapeChunkStride;
	private static ByteBuffer shapeStaging = allocate(MIN_SHAPE_CHUNKS * SHAPE_CHUNK_BYTES);
	/** High-water byte mark already uploaded, so flush writes only the newly staged range. */
	private static int shapeUploadedBytes;
	/**
	 * Byte offset of the chunk being filled. emitPass slices shapeBuffer at a shape command's
	 * recorded uniform offset, so that offset has to be a chunk base like this one.
	 */
	private static int shapeChunkBase;
	/** Slot being staged within the current chunk; == SHAPES_PER_CHUNK when the chunk is full. */
	private static int shapeSlot;
	/**
	 * End of the furthest chunk touched this frame, with the whole aligned chunk counted; a
	 * maximum, not a sum.
	 */
	private static int frameShapeBytes;
	private static int peakShapeBytes;

	/** Displaced buffers, closed at the next {@link #begin()}. */
	private static final List<GpuBuffer> retiredBuffers = new ArrayList<>();

	// ── Per-command records (parallel arrays, indexed by command) ──
	private static RenderPipeline[] pipelines = new RenderPipeline[INITIAL_COMMANDS];
	private static int[] uniformOffsets = new int[INITIAL_COMMANDS];
	private static GpuBufferSlice[] dynamicSlices = new GpuBufferSlice[INITIAL_COMMANDS];
	private static GpuTextureView[] colorTargets = new GpuTextureView[INITIAL_COMMANDS];
	private static GpuTextureView[] depthTargets = new GpuTextureView[INITIAL_COMMANDS];
	private static int[] vertexOffsets = new int[INITIAL_COMMANDS];
	private static int[] vertexLengths = new int[INITIAL_COMMANDS];
	private static int[] indexCounts = new int[INITIAL_COMMANDS];
	private static boolean[] scissorFlags = new boolean[INITIAL_COMMANDS];
	/** Per-command: true → bind the shape chunk as EvoShapes instead of EvolutionUniforms. */
	private static boolean[] shapeCommands = new boolean[INITIAL_COMMANDS];
	private static int[] scissorRects = new int[INITIAL_COMMANDS * SCISSOR_STRIDE];
	private static int[] samplerStarts = new int[INITIAL_COMMANDS];
	private static int[] samplerEnds = new int[INITIAL_COMMANDS];

	/** Sampler pool: parallel arrays, sliced per command by its sampler range. */
	private static String[] samplerNames = new String[INITIAL_SAMPLERS];
	private static GpuTextureView[] samplerViews = new GpuTextureView[INITIAL_SAMPLERS];
	private static GpuSampler[] samplerHandles = new GpuSampler[INITIAL_SAMPLERS];

	/**
	 * True between begin and end; both return early if already in the requested state.
	 */
	private static boolean recording;
	/**
	 * Rows staged since the last flush, and the row the next command fills.
	 */
	private static int commandCount;
	/**
	 * Used entries in the sampler pool; flush resets it to 0.
	 */
	private static int samplerCount;
	/** Where the in-progress command's samplers begin in the pool. */
	private static int pendingSamplerStart;

	/**
	 * Static-only holder; never instantiated.
	 */
	private GuiBatchRenderer() {
	}

	public static boolean isRecording() {
		return recording;
	}

	/**
	 * Starts a frame. It closes the buffers retired during the last frame and grows each GPU
	 * buffer to twice its recorded peak when the buffer is smaller. It then resets staging, upload
	 * marks and counters. The peaks read here are the ones copied at the previous begin. For
	 * example, a vertex peak of 100000 gives a target of max(131072, 200000) = 200000. begin only
	 * grows buffers; it never shrinks them.
	 */
	public static void begin() {
		if (recording) {
			return;
		}
		// No command recorded from here on refers to these buffers; they were replaced by
		// rollovers during the previous frame.
		closeRetiredBuffers();
		int vertexTarget = Math.max(MIN_VERTEX_BYTES, peakVertexBytes * 2);
		if (vertexBuffer == null || vertexBufferCapacity < vertexTarget) {
			if (vertexBuffer != null) {
				// Closed immediately, unlike mid-frame rollovers, which retire the old buffer
				// until the next begin.
				vertexBuffer.close();
			}
			vertexBufferCapacity = vertexTarget;
			vertexBuffer = createBuffer(VERTEX_BUFFER_LABEL, GpuBuffer.USAGE_VERTEX, vertexBufferCapacity);
		}
		// Sized in aligned blocks, so the minimum is 512 device-aligned slots.
		int uniformTarget = Math.max(uniformBlockSize() * MIN_UNIFORM_BLOCKS, peakUniformBytes * 2);
		if (uniformBuffer == null || uniformBufferCapacity < uniformTarget) {
			if (uniformBuffer != null) {
				uniformBuffer.close();
			}
			uniformBufferCapacity = uniformTarget;
			uniformBuffer = createBuffer(UNIFORM_BUFFER_LABEL, GpuBuffer.USAGE_UNIFORM, uniformBufferCapacity);
		}
		// Sized in whole aligned chunks: with an alignment of 256 the stride is 15872, giving a
		// floor of 8 * 15872 = 126976 bytes.
		int shapeTarget = Math.max(shapeChunkStride() * MIN_SHAPE_CHUNKS, peakShapeBytes * 2);
		if (shapeBuffer == null || shapeBufferCapacity < shapeTarget) {
			if (shapeBuffer != null) {
				shapeBuffer.close();
			}
			shapeBufferCapacity = shapeTarget;
			shapeBuffer = createBuffer(SHAPE_BUFFER_LABEL, GpuBuffer.USAGE_UNIFORM, shapeBufferCapacity);
		}
		// This frame's usage is kept for the next begin's sizing before the counters are zeroed.
		peakVertexBytes = frameVertexBytes;
		peakUniformBytes = frameUniformBytes;
		peakShapeBytes = frameShapeBytes;
		frameVertexBytes = 0;
		frameUniformBytes = 0;
		frameShapeBytes = 0;
		// Cleared rather than reallocated, so a staging buffer grown earlier keeps its capacity.
		vertexStaging.clear();
		uniformStaging.clear();
		shapeStaging.clear();
		vertexUploadedBytes = 0;
		uniformUploadedBytes = 0;
		shapeUploadedBytes = 0;
		shapeChunkBase = 0;
		shapeSlot = 0;
		// Stops deduplication against the previous frame's last block, whose bytes are about to be
		// overwritten.
		lastUniformOffset = NO_OFFSET;
		commandCount = 0;
		samplerCount = 0;
		// Invalidates every uniform offset cached from the previous frame.
		uniformGeneration++;
		recording = true;
		ShaderProgram.beginSharedTransform();
	}

	/**
	 * Identity of the current uniform staging contents. Caches of uniform offsets must compare this
	 * before reusing an offset: a new frame or a buffer rollover invalidates every recorded offset.
	 */
	static int uniformGeneration() {
		return uniformGeneration;
	}

	/**
	 * Draws everything still staged and leaves recording mode; does nothing unless begin was
	 * called.
	 */
	public static void end() {
		if (!recording) {
			return;
		}
		flush();
		ShaderProgram.endSharedTransform();
		recording = false;
	}

	/**
	 * Stages the given block in its own aligned slot and returns its byte offset in the uniform
	 * buffer, ready for {@link #recordColorQuad}. Call this BEFORE {@link #beginCommand()} so a
	 * buffer rollover can never cut a command's samplers apart.
	 */
	public static int writeUniforms(ShapeUniforms uniforms) {
		int blockSize = uniformBlockSize();
		// The rollover is checked against the GPU size before staging, so the returned offset
		// always belongs to the buffer that will be bound. Rolling over flushes first, and unlike
		// the vertex rollover it does not preserve samplers already recorded for a command in
		// progress.
		if (uniformStaging.position() + blockSize > uniformBufferCapacity) {
			rollOverUniformBuffer(blockSize);
		}
		// Staging can be smaller than the GPU buffer after begin has grown the latter, so it grows
		// independently here.
		ensureVertexOrUniformCapacity(false, blockSize);
		int offset = uniformStaging.position();
		// Std140Builder writes from the current position. The position is then forced to the
		// aligned slot end, and the padding bytes keep whatever they held.
		uniforms.write(Std140Builder.intoBuffer(uniformStaging));
		uniformStaging.position(offset + blockSize);
		// Only the immediately preceding block is compared. With block size B, a block at 0 and an
		// identical one staged at B compare equal, so the position rewinds to B and 0 is returned.
		// The duplicate is not counted in frameUniformBytes.
		if (lastUniformOffset != NO_OFFSET && blocksEqual(lastUniformOffset, offset)) {
			uniformStaging.position(offset);
			return lastUniformOffset;
		}
		frameUniformBytes += blockSize;
		lastUniformOffset = offset;
		return offset;
	}

	/** Byte offset of the current shape chunk, to recognise when a write starts a fresh chunk. */
	public static int shapeChunkOffset() {
		return shapeChunkBase;
	}

	/**
	 * Appends one shape-uniform block to the shared shape buffer and returns its slot within the
	 * current chunk (the shader indexes {@code Shape[slot]}). All slots of a run share one bound
	 * chunk, so the draw loop binds the chunk once per run instead of per quad. Call before
	 * {@link #beginCommand()} so a chunk rollover can't cut a command's samplers apart.
	 */
	public static int writeShape(ShapeUniforms uniforms, float boxRadiusXOverWidth) {
		int chunkStride = shapeChunkStride();
		// A full chunk moves on to the next aligned chunk. With a stride of 15872, slot 3 of the
		// second chunk starts at 15872 + 3 * 176 = 16400.
		if (shapeSlot == SHAPES_PER_CHUNK) {
			shapeChunkBase += chunkStride;
			shapeSlot = 0;
		}
		// If the chunk would end past the GPU buffer, pending commands are drawn and a fresh
		// buffer starts at chunk 0. The chunk base to bind is therefore known only after this call
		// returns.
		if (shapeChunkBase + chunkStride > shapeBufferCapacity) {
			rollOverShapeBuffer();
		}
		// Only the used part of the chunk needs staging bytes; the alignment padding after it
		// stays unwritten.
		ensureShapeStagingCapacity(shapeChunkBase + SHAPE_CHUNK_BYTES);
		int slot = shapeSlot;
		// Absolute puts leave the position alone until the end of the slot is known below.
		int base = shapeChunkBase + slot * SHAPE_STRIDE_BYTES;
		shapeStaging.putFloat(base, uniforms.sizeX);
		shapeStaging.putFloat(base + 4, uniforms.sizeY);
		shapeStaging.putFloat(base + 8, uniforms.smoothnessX);
		shapeStaging.putFloat(base + 12, uniforms.smoothnessY);
		shapeStaging.putFloat(base + 16, uniforms.radiusX);
		shapeStaging.putFloat(base + 20, uniforms.radiusY);
		shapeStaging.putFloat(base + 24, uniforms.radiusZ);
		shapeStaging.putFloat(base + 28, uniforms.radiusW);
		shapeStaging.putFloat(base + 32, uniforms.cornerSmoothness);
		shapeStaging.putFloat(base + 36, uniforms.thickness);
		shapeStaging.putFloat(base + 40, uniforms.cornerIndex);
		shapeStaging.putFloat(base + 44, uniforms.progress);
		shapeStaging.putFloat(base + 48, uniforms.fade);
		shapeStaging.putFloat(base + 52, uniforms.stripeWidth);
		// This slot takes the caller's argument rather than a field of uniforms.
		shapeStaging.putFloat(base + 56, boxRadiusXOverWidth);
		shapeStaging.putFloat(base + 60, uniforms.shapeExtra);
		shapeStaging.putFloat(base + 64, uniforms.maskTopY);
		shapeStaging.putFloat(base + 68, uniforms.maskBottomY);
		shapeStaging.putFloat(base + 72, uniforms.maskLeftX);
		shapeStaging.putFloat(base + 76, uniforms.maskRightX);
		shapeStaging.putFloat(base + 80, uniforms.maskFadeTop);
		shapeStaging.putFloat(base + 84, uniforms.maskFadeBottom);
		shapeStaging.putFloat(base + 88, uniforms.maskFadeLeft);
		shapeStaging.putFloat(base + 92, uniforms.maskFadeRight);
		shapeStaging.putFloat(base + 96, uniforms.topLeftR);
		shapeStaging.putFloat(base + 100, uniforms.topLeftG);
		shapeStaging.putFloat(base + 104, uniforms.topLeftB);
		shapeStaging.putFloat(base + 108, uniforms.topLeftA);
		shapeStaging.putFloat(base + 112, uniforms.bottomLeftR);
		shapeStaging.putFloat(base + 116, uniforms.bottomLeftG);
		shapeStaging.putFloat(base + 120, uniforms.bottomLeftB);
		shapeStaging.putFloat(base + 124, uniforms.bottomLeftA);
		shapeStaging.putFloat(base + 128, uniforms.topRightR);
		shapeStaging.putFloat(base + 132, uniforms.topRightG);
		shapeStaging.putFloat(base + 136, uniforms.topRightB);
		shapeStaging.putFloat(base + 140, uniforms.topRightA);
		shapeStaging.putFloat(base + 144, uniforms.bottomRightR);
		shapeStaging.putFloat(base + 148, uniforms.bottomRightG);
		shapeStaging.putFloat(base + 152, uniforms.bottomRightB);
		shapeStaging.putFloat(base + 156, uniforms.bottomRightA);
		shapeStaging.putFloat(base + 160, uniforms.glossDirX);
		shapeStaging.putFloat(base + 164, uniforms.glossDirY);
		// Pads the last vec4 so each slot fills its full 176 bytes.
		shapeStaging.putFloat(base + 168, 0.0f);
		shapeStaging.putFloat(base + 172, 0.0f);
		int slotEnd = base + SHAPE_STRIDE_BYTES;
		// The position is the upload high-water mark and only moves forward. After a chunk switch
		// it jumps over the previous chunk's padding.
		if (slotEnd > shapeStaging.position()) {
			shapeStaging.position(slotEnd);
		}
		// The whole aligned chunk counts toward next frame's sizing, even if only one slot is
		// used.
		frameShapeBytes = Math.max(frameShapeBytes, shapeChunkBase + chunkStride);
		shapeSlot++;
		return slot;
	}

	/**
	 * Draws every staged command first, because those commands refer to chunk offsets in the old
	 * buffer. The old buffer is retired rather than closed, and the new one has the minimum size.
	 */
	private static void rollOverShapeBuffer() {
		flush();
		retiredBuffers.add(shapeBuffer);
		shapeStaging.clear();
		shapeUploadedBytes = 0;
		shapeChunkBase = 0;
		shapeSlot = 0;
		shapeBufferCapacity = shapeChunkStride() * MIN_SHAPE_CHUNKS;
		shapeBuffer = createBuffer(SHAPE_BUFFER_LABEL, GpuBuffer.USAGE_UNIFORM, shapeBufferCapacity);
	}

	/**
	 * Grows to at least double the capacity, copying bytes only up to the position. writeShape
	 * calls this before writing a slot, so no absolutely written bytes sit beyond the position.
	 */
	private static void ensureShapeStagingCapacity(int minCapacity) {
		if (shapeStaging.capacity() >= minCapacity) {
			return;
		}
		ByteBuffer grown = allocate(Math.max(shapeStaging.capacity() * 2, minCapacity));
		int used = shapeStaging.position();
		// Limit and position frame exactly the staged range [0, used) for the bulk copy.
		shapeStaging.limit(used);
		shapeStaging.position(0);
		grown.put(shapeStaging);
		grown.position(used);
		shapeStaging = grown;
	}

	/**
	 * Stages a whole shape quad straight into the batch vertex buffer and records it as a normal
	 * command, but flagged as a shape: at draw time it binds the shared shape chunk as
	 * {@code EvoShapes} instead of a per-quad {@link #writeUniforms} block.
	 *
	 * <p>Each vertex is POSITION_TEX_COLOR (24 bytes): position with z = 0, UV = (shape slot, 0) and
	 * ABGR colour, so the shader finds its {@code Shape[]} entry through the slot in the vertex.
	 */
	public static void recordShapeQuad(RenderPipeline pipeline, int uniformOffset, GpuBufferSlice dynamicTransforms,
			GpuTextureView colorTextureView, GpuTextureView colorTexture, ScissorState scissorState,
			Matrix3x2fc pose, float x, float y, float width, float height, int shapeSlot,
			int colorTL, int colorBL, int colorBR, int colorTR) {
		// 96 bytes: four vertices of 24 bytes.
		int vertexBytes = QUAD_VERTEX_COUNT * POSITION_TEX_COLOR_STRIDE;
		// The command's samplers start where beginCommand left them, unless a rollover moves them
		// to the pool's start.
		int samplerStart = pendingSamplerStart;
		// A rollover flushes every earlier command, restores this command's samplers at the pool
		// start and returns 0 as their new start.
		if (vertexStaging.position() + vertexBytes > vertexBufferCapacity) {
			samplerStart = rollOverVertexBuffer(samplerStart, vertexBytes);
		}
		// Has to run before the shapeCommands write below, which indexes the row that storeCommand
		// is about to fill.
		ensureCommandCapacity();
		ensureVertexOrUniformCapacity(true, vertexBytes);
		int vertexOffset = vertexStaging.position();
		// Affine 2D pose in JOML 3x2 layout: x' = m00*x + m10*y + m20 and y' = m01*x + m11*y +
		// m21. A pure translation of (10, 5) applied to a quad at (0, 0) sized 4 by 2 gives TL
		// (10, 5), BL (10, 7), BR (14, 7) and TR (14, 5).
		float a = pose.m00(), b = pose.m01(), c = pose.m10();
		float d = pose.m11(), tx = pose.m20(), ty = pose.m21();
		float shapeSlotF = shapeSlot;
		float right = x + width;
		float bottom = y + height;
		// Corners in TL, BL, BR, TR order.
		float cornerX[] = {x, x, right, right};
		float cornerY[] = {y, bottom, bottom, y};
		int colors[] = {colorTL, colorBL, colorBR, colorTR};
		for (int i = 0; i < QUAD_VERTEX_COUNT; i++) {
			float px = cornerX[i];
			float py = cornerY[i];
			vertexStaging.putFloat(a * px + c * py + tx);
			vertexStaging.putFloat(b * px + d * py + ty);
			vertexStaging.putFloat(0.0f); // z
			vertexStaging.putFloat(shapeSlotF); // u: the Shape[] slot index for this quad
			vertexStaging.putFloat(0.0f); // v
			// ARGB.toABGR swaps the red and blue channels; the int is then stored in native byte
			// order.
			vertexStaging.putInt(ARGB.toABGR(colors[i]));
		}
		// Counted for next frame's sizing even across rollovers, so a frame that needed several
		// buffers grows the next one.
		frameVertexBytes += vertexBytes;
		shapeCommands[commandCount] = true;
		storeCommand(pipeline, uniformOffset, dynamicTransforms, colorTextureView, colorTexture,
				vertexOffset, vertexBytes, QUAD_INDEX_COUNT, samplerStart, scissorState);
	}

	/**
	 * Opens a command's sampler range; samplers recorded after this belong to the next command
	 * stored.
	 */
	public static void beginCommand() {
		pendingSamplerStart = samplerCount;
	}

	/**
	 * Appends to the pool, doubling the three parallel arrays together when full; entries are
	 * never deduplicated.
	 */
	public static void recordSampler(String name, GpuTextureView view, GpuSampler sampler) {
		if (samplerCount == samplerNames.length) {
			int newCapacity = samplerNames.length * 2;
			samplerNames = Arrays.copyOf(samplerNames, newCapacity);
			samplerViews = Arrays.copyOf(samplerViews, newCapacity);
			samplerHandles = Arrays.copyOf(samplerHandles, newCapacity);
		}
		samplerNames[samplerCount] = name;
		samplerViews[samplerCount] = view;
		samplerHandles[samplerCount] = sampler;
		samplerCount++;
	}

	/**
	 * Copies caller-built vertex bytes, from the buffer's position to its limit, into staging, and
	 * leaves the caller's buffer at its limit. The draw uses the shared sequential quad index
	 * buffer, so the vertices are read as quads.
	 */
	public static void endCommand(RenderPipeline pipeline, int uniformOffset, GpuBufferSlice dynamicTransforms,
			GpuTextureView colorTextureView, GpuTextureView colorTexture, ByteBuffer vertices,
			int indexCount, ScissorState scissorState) {
		int vertexBytes = vertices.remaining();
		int samplerStart = pendingSamplerStart;
		if (vertexStaging.position() + vertexBytes > vertexBufferCapacity) {
			samplerStart = rollOverVertexBuffer(samplerStart, vertexBytes);
		}
		ensureCommandCapacity();
		ensureVertexOrUniformCapacity(true, vertexBytes);
		int vertexOffset = vertexStaging.position();
		vertexStaging.put(vertices);
		frameVertexBytes += vertexBytes;
		shapeCommands[commandCount] = false;
		storeCommand(pipeline, uniformOffset, dynamicTransforms, colorTextureView, colorTexture,
				vertexOffset, vertexBytes, indexCount, samplerStart, scissorState);
	}

	/**
	 * Stages an entire flat-colour 2D quad straight into the batch buffers. Each vertex is
	 * POSITION_COLOR (16 bytes): position with z = 0, then ABGR colour.
	 *
	 * <p>The quad is given as origin and size; colours are passed per corner in TL, BL, BR, TR draw
	 * order. Pose is applied per vertex.
	 */
	public static void recordColorQuad(RenderPipeline pipeline, int uniformOffset, GpuBufferSlice dynamicTransforms,
			GpuTextureView colorTextureView, GpuTextureView colorTexture, ScissorState scissorState,
			Matrix3x2fc pose, float x, float y, float width, float height,
			int colorTL, int colorBL, int colorBR, int colorTR) {
		// 64 bytes: four 16-byte vertices.
		int vertexBytes = QUAD_VERTEX_COUNT * POSITION_COLOR_STRIDE;
		int samplerStart = pendingSamplerStart;
		if (vertexStaging.position() + vertexBytes > vertexBufferCapacity) {
			samplerStart = rollOverVertexBuffer(samplerStart, vertexBytes);
		}
		ensureCommandCapacity();
		ensureVertexOrUniformCapacity(true, vertexBytes);
		int vertexOffset = vertexStaging.position();
		float a = pose.m00(), b = pose.m01(), c = pose.m10();
		float d = pose.m11(), tx = pose.m20(), ty = pose.m21();
		float x1 = x + width, y1 = y + height;
		// TL, BL, BR, TR.
		float px0 = a * x + c * y + tx, py0 = b * x + d * y + ty;
		float px1 = a * x + c * y1 + tx, py1 = b * x + d * y1 + ty;
		float px2 = a * x1 + c * y1 + tx, py2 = b * x1 + d * y1 + ty;
		float px3 = a * x1 + c * y + tx, py3 = b * x1 + d * y + ty;
		vertexStaging.putFloat(px0).putFloat(py0).putFloat(0.0f).putInt(ARGB.toABGR(colorTL));
		vertexStaging.putFloat(px1).putFloat(py1).putFloat(0.0f).putInt(ARGB.toABGR(colorBL));
		vertexStaging.putFloat(px2).putFloat(py2).putFloat(0.0f).putInt(ARGB.toABGR(colorBR));
		vertexStaging.putFloat(px3).putFloat(py3).putFloat(0.0f).putInt(ARGB.toABGR(colorTR));
		frameVertexBytes += vertexBytes;
		shapeCommands[commandCount] = false;
		storeCommand(pipeline, uniformOffset, dynamicTransforms, colorTextureView, colorTexture,
				vertexOffset, vertexBytes, QUAD_INDEX_COUNT, samplerStart, scissorState);
	}

	/**
	 * Fills row commandCount of every per-command array. The sampler range closes at the current
	 * samplerCount, so every sampler recorded since beginCommand, or restored by a vertex
	 * rollover, belongs to this row. The colorTexture argument is stored as the row's depth
	 * target, which flush compares when splitting passes.
	 */
	private static void storeCommand(RenderPipeline pipeline, int uniformOffset,
			GpuBufferSlice dynamicTransforms, GpuTextureView colorTextureView, GpuTextureView colorTexture,
			int vertexOffset, int vertexBytes, int indexCount, int samplerStart, ScissorState scissorState) {
		int index = commandCount;
		pipelines[index] = pipeline;
		uniformOffsets[index] = uniformOffset;
		dynamicSlices[index] = dynamicTransforms;
		colorTargets[index] = colorTextureView;
		depthTargets[index] = colorTexture;
		vertexOffsets[index] = vertexOffset;
		vertexLengths[index] = vertexBytes;
		indexCounts[index] = indexCount;
		samplerStarts[index] = samplerStart;
		samplerEnds[index] = samplerCount;
		boolean scissorEnabled = scissorState.enabled();
		scissorFlags[index] = scissorEnabled;
		int rect = index * SCISSOR_STRIDE;
		// The rect is written only when enabled. A disabled row keeps stale values, which every
		// reader skips by checking scissorFlags first.
		if (scissorEnabled) {
			scissorRects[rect + SCISSOR_X] = scissorState.x();
			scissorRects[rect + SCISSOR_Y] = scissorState.y();
			scissorRects[rect + SCISSOR_WIDTH] = scissorState.width();
			scissorRects[rect + SCISSOR_HEIGHT] = scissorState.height();
		}
		commandCount++;
	}

	/**
	 * Draws and forgets every staged row but keeps the staged bytes. Staging positions are not
	 * reset, so later commands in the same frame keep appending and the next flush uploads only
	 * the new range. end calls this, and so does each rollover before it replaces a buffer.
	 */
	public static void flush() {
		if (commandCount == 0) {
			return;
		}
		// Upload happens before any pass is encoded, so every offset a row refers to already holds
		// its bytes on the GPU.
		vertexUploadedBytes = uploadPending(vertexStaging, vertexBuffer, vertexUploadedBytes);
		uniformUploadedBytes = uploadPending(uniformStaging, uniformBuffer, uniformUploadedBytes);
		shapeUploadedBytes = uploadPending(shapeStaging, shapeBuffer, shapeUploadedBytes);

		// Split the command stream into passes wherever the colour or depth target changes.
		CommandEncoder commandEncoder = RenderSystem.getDevice().createCommandEncoder();
		// Targets are compared by identity and order is kept. For example, targets A, A, B, A give
		// passes [0, 2), [2, 3) and [3, 4).
		int passStart = 0;
		while (passStart < commandCount) {
			GpuTextureView colorTarget = colorTargets[passStart];
			GpuTextureView depthTarget = depthTargets[passStart];
			int passEnd = passStart + 1;
			while (passEnd < commandCount && colorTargets[passEnd] == colorTarget
					&& depthTargets[passEnd] == depthTarget) {
				passEnd++;
			}
			emitPass(commandEncoder, colorTarget, depthTarget, passStart, passEnd);
			passStart = passEnd;
		}

		// Drop view/pipeline/sampler references so they aren't retained until the slots are overwritten.
		Arrays.fill(pipelines, 0, commandCount, null);
		Arrays.fill(dynamicSlices, 0, commandCount, null);
		Arrays.fill(colorTargets, 0, commandCount, null);
		Arrays.fill(depthTargets, 0, commandCount, null);
		Arrays.fill(samplerNames, 0, samplerCount, null);
		Arrays.fill(samplerViews, 0, samplerCount, null);
		Arrays.fill(samplerHandles, 0, samplerCount, null);
		// Uniform deduplication state survives, so a block staged before this flush can still be
		// reused by offset afterwards.
		commandCount = 0;
		samplerCount = 0;
	}

	/**
	 * Encodes one render pass over rows [passStart, passEnd), which share colour and depth
	 * targets, with no clear colour or depth. The bound pipeline, transforms, uniform slice and
	 * scissor are tracked so each is set only when it changes.
	 */
	private static void emitPass(CommandEncoder commandEncoder, GpuTextureView colorTarget,
			GpuTextureView depthTarget, int passStart, int passEnd) {
		// The size of mip level 0 bounds the scissor check.
		int targetWidth = colorTarget.getWidth(0);
		int targetHeight = colorTarget.getHeight(0);

		// One shared sequential quad index buffer, sized for the whole pass.
		int indexTotal = 0;
		for (int i = passStart; i < passEnd; i++) {
			indexTotal += indexCounts[i];
		}
		RenderSystem.AutoStorageIndexBuffer autoStorageIndexBuffer =
				RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = autoStorageIndexBuffer.getBuffer(indexTotal);

		try (RenderPass renderPass = commandEncoder.createRenderPass(PASS_LABEL,
				colorTarget, Optional.empty(), depthTarget, OptionalDouble.empty())) {
			RenderSystem.bindDefaultUniforms(renderPass);
			renderPass.setIndexBuffer(indexBuffer, autoStorageIndexBuffer.type());

			// The null start values force the first row to bind its pipeline and transforms.
			// dynamicSlices entries have to be non-null, because equals is called on them.
			RenderPipeline pipeline = null;
			GpuBufferSlice dynamicTransforms = null;
			// Uniform binding caches (generic EvolutionUniforms vs shared EvoShapes chunk).
			int boundUniformOffset = NO_OFFSET;
			boolean boundShape = false;
			// Sticky scissor: only re-apply when the clip actually changes. Commands whose scissor
			// doesn't fit the pass target are drawn with the scissor clamped to the target.
			boolean scissorEnabled = false;
			int scissorX = 0;
			int scissorY = 0;
			int scissorWidth = 0;
			int scissorHeight = 0;

			int i = passStart;
			while (i < passEnd) {
				if (pipelines[i] != pipeline) {
					pipeline = pipelines[i];
					renderPass.setPipeline(pipeline);
				}
				if (!dynamicSlices[i].equals(dynamicTransforms)) {
					dynamicTransforms = dynamicSlices[i];
					renderPass.setUniform(DYNAMIC_TRANSFORMS_NAME, dynamicTransforms);
				}
				// A shape row and a generic row can hold the same offset value but refer to
				// different buffers, so the kind is compared as well.
				if (uniformOffsets[i] != boundUniformOffset || shapeCommands[i] != boundShape) {
					boundUniformOffset = uniformOffsets[i];
					boundShape = shapeCommands[i];
					if (boundShape) {
						// Bind the full shape chunk; the shader indexes it by the slot in the vertex.
						renderPass.setUniform(SHAPE_UNIFORMS_NAME,
								shapeBuffer.slice(boundUniformOffset, SHAPE_CHUNK_BYTES));
					} else {
						renderPass.setUniform(EVOLUTION_UNIFORMS_NAME,
								uniformBuffer.slice(boundUniformOffset, uniformBlockSize()));
					}
				}
				// Samplers are rebound for every draw, with no change tracking.
				for (int s = samplerStarts[i]; s < samplerEnds[i]; s++) {
					renderPass.bindTexture(samplerNames[s], samplerViews[s], samplerHandles[s]);
				}

				int rect = i * SCISSOR_STRIDE;
				if (scissorFlags[i]) {
					int x = Math.max(scissorRects[rect + SCISSOR_X], 0);
					int y = Math.max(scissorRects[rect + SCISSOR_Y], 0);
					int w = Math.max(Math.min(scissorRects[rect + SCISSOR_X] + scissorRects[rect + SCISSOR_WIDTH], targetWidth) - x, 0);
					int h = Math.max(Math.min(scissorRects[rect + SCISSOR_Y] + scissorRects[rect + SCISSOR_HEIGHT], targetHeight) - y, 0);
					if (!scissorEnabled || x != scissorX || y != scissorY || w != scissorWidth || h != scissorHeight) {
						renderPass.enableScissor(x, y, w, h);
						scissorEnabled = true;
						scissorX = x;
						scissorY = y;
						scissorWidth = w;
						scissorHeight = h;
					}
				} else if (scissorEnabled) {
					renderPass.disableScissor();
					scissorEnabled = false;
				}

				// Grow a merged draw across consecutive equivalent commands whose vertices are
				// adjacent in the staging buffer.
				int startIndices = indexCounts[i];
				int vertexOffset = vertexOffsets[i];
				int vertexLength = vertexLengths[i];
				int j = i + 1;
				while (j < passEnd && canMerge(i, j) && vertexOffsets[j] == vertexOffset + vertexLength) {
					vertexLength += vertexLengths[j];
					startIndices += indexCounts[j];
					j++;
				}
				// The slice starts at the first row's bytes, so index 0 addresses that row's first
				// vertex; this lets every draw start at the shared index buffer's beginning.
				renderPass.setVertexBuffer(0, vertexBuffer.slice(vertexOffset, vertexLength));
				renderPass.drawIndexed(startIndices, 1, 0, 0, 0);
				// Skips the rows folded into this draw.
				i = j;
			}
		}
	}

	/** True only if records {@code a} and {@code b} are fully equivalent modulo vertex adjacency. */
	private static boolean canMerge(int a, int b) {
		// Uniform offsets compare by value, so blocks deduplicated by writeUniforms can merge.
		if (pipelines[a] != pipelines[b] || shapeCommands[a] != shapeCommands[b]
				|| uniformOffsets[a] != uniformOffsets[b] || !dynamicSlices[a].equals(dynamicSlices[b])) {
			return false;
		}
		if (scissorFlags[a] != scissorFlags[b]) {
			return false;
		}
		if (scissorFlags[a]) {
			int ra = a * SCISSOR_STRIDE;
			int rb = b * SCISSOR_STRIDE;
			for (int k = 0; k < SCISSOR_STRIDE; k++) {
				if (scissorRects[ra + k] != scissorRects[rb + k]) {
					return false;
				}
			}
		}
		// Sampler lists have to match entry by entry and in order, with every component compared
		// by identity.
		int count = samplerEnds[a] - samplerStarts[a];
		if (count != samplerEnds[b] - samplerStarts[b]) {
			return false;
		}
		for (int k = 0; k < count; k++) {
			int ia = samplerStarts[a] + k;
			int ib = samplerStarts[b] + k;
			if (samplerNames[ia] != samplerNames[ib]
					|| samplerViews[ia] != samplerViews[ib]
					|| samplerHandles[ia] != samplerHandles[ib]) {
				return false;
			}
		}
		return true;
	}

	/** True when two staged uniform blocks are identical, compared 4 bytes at a time. */
	private static boolean blocksEqual(int a, int b) {
		// Covers BUFFER_SIZE bytes only, so alignment padding after the block never affects
		// equality.
		for (int i = 0; i < ShapeUniforms.BUFFER_SIZE; i += 4) {
			if (uniformStaging.getInt(a + i) != uniformStaging.getInt(b + i)) {
				return false;
			}
		}
		return true;
	}

	private static int shapeChunkStride() {
		// Cached after the first call; the device has to exist by then.
		if (shapeChunkStride == 0) {
			shapeChunkStride = Mth.roundToward(
					SHAPE_CHUNK_BYTES, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
		}
		return shapeChunkStride;
	}

	private static int uniformBlockSize() {
		// Cached after the first call, like the chunk stride.
		if (uniformBlockSize == 0) {
			uniformBlockSize = Mth.roundToward(
					ShapeUniforms.BUFFER_SIZE, RenderSystem.getDevice().getDeviceInfo().limits().minUniformOffsetAlignment());
		}
		return uniformBlockSize;
	}

	/**
	 * Copies out the in-progress command's samplers, recorded after beginCommand, and truncates
	 * the pool before flush. Otherwise flush would null and reset them along with the rest of the
	 * pool. They are re-added at the pool start once the new buffer exists.
	 */
	private static int rollOverVertexBuffer(int samplerStart, int minBytes) {
		int pending = samplerCount - samplerStart;
		String[] names = new String[pending];
		GpuTextureView[] views = new GpuTextureView[pending];
		GpuSampler[] handles = new GpuSampler[pending];
		System.arraycopy(samplerNames, samplerStart, names, 0, pending);
		System.arraycopy(samplerViews, samplerStart, views, 0, pending);
		System.arraycopy(samplerHandles, samplerStart, handles, 0, pending);
		samplerCount = samplerStart;

		flush();

		retiredBuffers.add(vertexBuffer);
		vertexStaging.clear();
		vertexUploadedBytes = 0;
		// The new capacity is the minimum or the oversized request, whichever is larger; begin
		// grows it later from the frame's total.
		vertexBufferCapacity = Math.max(MIN_VERTEX_BYTES, minBytes);
		vertexBuffer = createBuffer(VERTEX_BUFFER_LABEL, GpuBuffer.USAGE_VERTEX, vertexBufferCapacity);

		for (int i = 0; i < pending; i++) {
			recordSampler(names[i], views[i], handles[i]);
		}
		// The restored samplers occupy [0, pending), so the new start is 0.
		return 0;
	}

	/**
	 * Flushes first because staged rows refer to offsets in the old buffer. The generation bump
	 * then makes callers drop cached offsets, which now would point into the new, empty buffer.
	 */
	private static void rollOverUniformBuffer(int minBytes) {
		flush();

		retiredBuffers.add(uniformBuffer);
		uniformStaging.clear();
		uniformUploadedBytes = 0;
		lastUniformOffset = NO_OFFSET;
		uniformGeneration++;
		uniformBufferCapacity = Math.max(uniformBlockSize() * MIN_UNIFORM_BLOCKS, minBytes);
		uniformBuffer = createBuffer(UNIFORM_BUFFER_LABEL, GpuBuffer.USAGE_UNIFORM, uniformBufferCapacity);
	}

	/**
	 * Called only from begin, so a buffer retired mid-frame outlives the flush that last drew from
	 * it.
	 */
	private static void closeRetiredBuffers() {
		for (int i = 0; i < retiredBuffers.size(); i++) {
			retiredBuffers.get(i).close();
		}
		retiredBuffers.clear();
	}

	private static GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
		// COPY_DST is added to every usage because uploads go through writeToBuffer.
		return RenderSystem.getDevice().createBuffer(label, usage | GpuBuffer.USAGE_COPY_DST, size);
	}

	/** Uploads only the not-yet-uploaded staged range. */
	private static int uploadPending(ByteBuffer staging, GpuBuffer gpuBuffer, int uploadedBytes) {
		// With 4096 bytes uploaded and the position at 4160, only the 64 bytes at 4096 are written
		// into the matching GPU slice. Position and limit are restored afterwards so staging
		// continues where it was.
		int stagedBytes = staging.position();
		// Also covers a staging buffer with nothing new since the last upload; after a rollover
		// both values are 0.
		if (stagedBytes <= uploadedBytes) {
			return uploadedBytes;
		}
		int pendingBytes = stagedBytes - uploadedBytes;
		int limit = staging.limit();
		staging.position(uploadedBytes);
		staging.limit(stagedBytes);
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpuBuffer.slice(uploadedBytes, pendingBytes), staging);
		staging.limit(limit);
		staging.position(stagedBytes);
		return stagedBytes;
	}

	/**
	 * Doubles all per-command arrays together so rows stay aligned; scissorRects grows by four
	 * slots per row.
	 */
	private static void ensureCommandCapacity() {
		if (commandCount < pipelines.length) {
			return;
		}
		int newCapacity = pipelines.length * 2;
		pipelines = Arrays.copyOf(pipelines, newCapacity);
		uniformOffsets = Arrays.copyOf(uniformOffsets, newCapacity);
		dynamicSlices = Arrays.copyOf(dynamicSlices, newCapacity);
		colorTargets = Arrays.copyOf(colorTargets, newCapacity);
		depthTargets = Arrays.copyOf(depthTargets, newCapacity);
		vertexOffsets = Arrays.copyOf(vertexOffsets, newCapacity);
		vertexLengths = Arrays.copyOf(vertexLengths, newCapacity);
		indexCounts = Arrays.copyOf(indexCounts, newCapacity);
		scissorFlags = Arrays.copyOf(scissorFlags, newCapacity);
		shapeCommands = Arrays.copyOf(shapeCommands, newCapacity);
		scissorRects = Arrays.copyOf(scissorRects, newCapacity * SCISSOR_STRIDE);
		samplerStarts = Arrays.copyOf(samplerStarts, newCapacity);
		samplerEnds = Arrays.copyOf(samplerEnds, newCapacity);
	}

	/**
	 * Grows the chosen staging buffer to at least double its capacity, or to used + needed,
	 * copying the staged bytes and keeping the position. Staging may end up larger than the GPU
	 * buffer, because rollovers are decided separately.
	 */
	private static void ensureVertexOrUniformCapacity(boolean vertex, int needed) {
		ByteBuffer current = vertex ? vertexStaging : uniformStaging;
		if (current.remaining() >= needed) {
			return;
		}
		int used = current.position();
		ByteBuffer grown = allocate(Math.max(current.capacity() * 2, used + needed));
		current.limit(used);
		current.position(0);
		grown.put(current);
		grown.position(used);
		if (vertex) {
			vertexStaging = grown;
		} else {
			uniformStaging = grown;
		}
	}

	/**
	 * Direct buffers in native byte order, so floats and ints are stored in the host's layout.
	 */
	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}
}
