/*
 * Builds one render pipeline per instance from a JSON descriptor and draws with it. A draw either
 * runs in its own render pass or is recorded into GuiBatchRenderer. Each constructor adds its
 * setup to a static list, and loadAndSetupPrograms runs that list before setting programsReady,
 * which every draw path checks first. Setters edit a ShapeUniforms object and mark it dirty;
 * values reach the GPU through a per-program uniform buffer or a batch slot. Texture overrides and
 * the active program live in thread-local state that every draw or record attempt clears, so a
 * binding lasts for one draw.
 */
package evo.render.shader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import evo.render.EvoRenderTypes;
import evo.util.MinecraftAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The inherited mc handle supplies the resource manager, the texture manager and the main render
 * target used below. All GPU work goes through RenderSystem, so instances are driven from
 * whichever thread owns those calls.
 */
public class ShaderProgram implements MinecraftAccess {

	private static final String EVOLUTION_UNIFORMS_NAME = "EvolutionUniforms";
	private static final String DYNAMIC_TRANSFORMS_NAME = "DynamicTransforms";
	/**
	 * Holds one setup callback per constructed instance, in construction order. Entries are never
	 * removed, so every program ever created is rebuilt each time loadAndSetupPrograms runs.
	 */
	private static final List<Runnable> REGISTERED_PROGRAMS = new ArrayList<>();
	/**
	 * Set by use(). Every draw and record path resets it to null when it finishes or bails out, so
	 * getActive only reports a program between use() and its next draw.
	 */
	private static final ThreadLocal<ShaderProgram> ACTIVE_PROGRAM = new ThreadLocal<>();
	/**
	 * Shared by every writeTransform call in this class, together with ZERO_OFFSET and
	 * IDENTITY_TEXTURE_MATRIX. These are mutable JOML objects shared by all programs and threads,
	 * so they must never be modified.
	 */
	private static final Vector4f COLOR_MODULATOR = new Vector4f(1f, 1f, 1f, 1f);
	/**
	 * Caps how many times ensurePipelineCompiled calls setup for a pipeline that keeps failing
	 * precompilation; the counter resets on success.
	 */
	private static final int MAX_PIPELINE_COMPILE_ATTEMPTS = 8;
	/**
	 * One-shot texture overrides for the next draw on this thread. A named entry wins for its own
	 * sampler name, and the unnamed pair covers every other sampler. clearBoundTexture empties all
	 * four after each draw attempt.
	 */
	private static final ThreadLocal<GpuTextureView> FORCED_TEXTURE_VIEW = new ThreadLocal<>();
	private static final ThreadLocal<GpuSampler> FORCED_TEXTURE_SAMPLER = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, GpuTextureView>> FORCED_NAMED_VIEWS = ThreadLocal.withInitial(HashMap::new);
	private static final ThreadLocal<Map<String, GpuSampler>> FORCED_NAMED_SAMPLERS = ThreadLocal.withInitial(HashMap::new);
	// ints per scissor rectangle: x, y, width, height
	private static final int SCISSOR_STRIDE = 4;
	/**
	 * Used by every constructor that takes no explicit color format.
	 */
	private static final GpuFormat DEFAULT_COLOR_FORMAT = GpuFormat.RGBA8_UNORM;
	private static final Vector3f ZERO_OFFSET = new Vector3f(0f, 0f, 0f);
	private static final Matrix4f IDENTITY_TEXTURE_MATRIX = new Matrix4f();
	private static final Supplier<String> SHARED_VERTEX_BUFFER_LABEL = () -> "evolution_shared_vertices";
	private static final Supplier<String> SHARED_PASS_LABEL = () -> "evolution_shared_shader";
	/**
	 * A single vertex buffer shared by all programs through uploadSharedVertices. It only ever
	 * grows, and sharedVertexCapacity records its size in bytes.
	 */
	private static GpuBuffer sharedVertexBuffer;
	private static int sharedVertexCapacity;
	/**
	 * Non-null only between beginSharedTransform and endSharedTransform. While set, drawShared and
	 * the batch records reuse it instead of writing a fresh transform per call.
	 */
	private static GpuBufferSlice sharedTransform;
	/**
	 * Stays false until loadAndSetupPrograms has run every registered setup. Nothing in this class
	 * resets it.
	 */
	private static volatile boolean programsReady;
	/**
	 * When set and no output override is active, draws render into these views instead of the main
	 * render target. The depth view is used as-is, even when null.
	 */
	private static volatile GpuTextureView worldColorTarget;
	private static volatile GpuTextureView worldDepthTarget;

	private final Identifier id;
	private final String uniformBlockName;
	private final VertexFormat vertexFormat;
	private final boolean useDepthTest;
	private final boolean depthWrite;
	private final CompareOp depthCompare;
	private final BlendFunction blend;
	private final boolean noBlend;
	private final GpuFormat colorFormat;
	/**
	 * Null until the first successful loadPipeline; each successful setup replaces it.
	 */
	private RenderPipeline pipeline;
	/**
	 * Sampler names in descriptor order. The two arrays below run parallel to it with the same
	 * length, and resolveSamplers refills them before each draw.
	 */
	private List<String> samplerNames = List.of();
	private GpuTextureView[] resolvedSamplerViews = new GpuTextureView[0];
	private GpuSampler[] resolvedSamplers = new GpuSampler[0];
	/**
	 * setup replaces this with a fresh instance, so any values set before a rebuild are lost.
	 */
	private ShapeUniforms uniforms = new ShapeUniforms();
	/**
	 * Two independent flags. dirty drives the upload into this program's own uniformBuffer, and
	 * uniformsChanged drives a rewrite into the batch uniform slot. markDirty sets both, and each
	 * consumer clears only its own flag.
	 */
	private boolean dirty = true;
	private boolean uniformsChanged = true;
	/**
	 * -1 means no batch slot has been written yet. The cached offset is valid only while
	 * cachedUniformGeneration matches the batch generation.
	 */
	private int cachedUniformOffset = -1;
	private int cachedUniformGeneration = -1;
	/**
	 * Created in setup. uniformData is a direct, native-order staging buffer holding exactly one
	 * BUFFER_SIZE block.
	 */
	private GpuBuffer uniformBuffer;
	private GpuBufferSlice uniformSlice;
	private ByteBuffer uniformData;
	/**
	 * Capacities record the byte size of the last allocation. The buffers only grow and are reused
	 * while the data fits.
	 */
	private GpuBuffer vertexGpuBuffer;
	private int vertexGpuBufferCapacity;
	private GpuBuffer indexGpuBuffer;
	private int indexGpuBufferCapacity;
	/**
	 * pipelineValidated becomes true once precompilation succeeds, and setup clears it.
	 * pipelineCompileAttempts counts rebuilds since the last success.
	 */
	private boolean pipelineValidated;
	private int pipelineCompileAttempts;

	/**
	 * No depth test, no depth write and translucent blending, with the default uniform block name.
	 */
	public ShaderProgram(Identifier id, VertexFormat vertexFormat) {
		this(id, vertexFormat, false, false);
	}

	/**
	 * The given block name goes into the bind group layout built in loadPipeline. Depth stays off
	 * and blending stays translucent.
	 */
	public ShaderProgram(Identifier id, VertexFormat vertexFormat, String uniformBlockName) {
		this(id, vertexFormat, false, false, BlendFunction.TRANSLUCENT, false, DEFAULT_COLOR_FORMAT, uniformBlockName);
	}

	/**
	 * The single flag turns on depth testing and depth writing together.
	 */
	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest) {
		this(id, vertexFormat, useDepthTest, useDepthTest);
	}

	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest, boolean depthWrite) {
		this(id, vertexFormat, useDepthTest, depthWrite, BlendFunction.TRANSLUCENT, false);
	}

	public ShaderProgram(Identifier id, VertexFormat vertexFormat, BlendFunction blend, boolean noBlend) {
		this(id, vertexFormat, false, false, blend, noBlend);
	}

	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest, boolean depthWrite, BlendFunction blend, boolean noBlend) {
		this(id, vertexFormat, useDepthTest, depthWrite, blend, noBlend, DEFAULT_COLOR_FORMAT);
	}

	/**
	 * Always enables the depth test with the given compare op. Everything else keeps the defaults.
	 */
	public static ShaderProgram withDepthCompare(Identifier id, VertexFormat vertexFormat, CompareOp depthCompare, boolean depthWrite) {
		return new ShaderProgram(id, vertexFormat, true, depthWrite, BlendFunction.TRANSLUCENT, false,
				DEFAULT_COLOR_FORMAT, EVOLUTION_UNIFORMS_NAME, depthCompare);
	}

	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest, boolean depthWrite, BlendFunction blend, boolean noBlend,
			GpuFormat colorFormat) {
		this(id, vertexFormat, useDepthTest, depthWrite, blend, noBlend, colorFormat, EVOLUTION_UNIFORMS_NAME);
	}

	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest, boolean depthWrite, BlendFunction blend, boolean noBlend,
			GpuFormat colorFormat, String uniformBlockName) {
		this(id, vertexFormat, useDepthTest, depthWrite, blend, noBlend, colorFormat, uniformBlockName,
				CompareOp.GREATER_THAN_OR_EQUAL);
	}

	/**
	 * Only stores the settings; no GPU work happens here. The pipeline is built later by setup,
	 * through loadAndSetupPrograms or lazily in use(). Registering this::setup keeps a reference
	 * to every instance for the life of the class.
	 */
	public ShaderProgram(Identifier id, VertexFormat vertexFormat, boolean useDepthTest, boolean depthWrite, BlendFunction blend, boolean noBlend,
			GpuFormat colorFormat, String uniformBlockName, CompareOp depthCompare) {
		this.id = id;
		this.vertexFormat = vertexFormat;
		this.useDepthTest = useDepthTest;
		this.depthWrite = depthWrite;
		this.blend = blend;
		this.noBlend = noBlend;
		this.colorFormat = colorFormat;
		this.uniformBlockName = uniformBlockName;
		this.depthCompare = depthCompare;

		REGISTERED_PROGRAMS.add(this::setup);
	}

	/**
	 * If the lazy setup fails with an IOException, pipeline stays null and this program is still
	 * marked active. Later draws then return early without drawing.
	 */
	public void use() {
		if (pipeline == null)
			setup();

		ACTIVE_PROGRAM.set(this);
	}

	/**
	 * Returns a new UniformRef for this program and name whether or not the pipeline exists.
	 * Nothing is looked up here.
	 */
	public UniformRef findUniform(String name) {
		if (pipeline == null)
			return new UniformRef(this, name);

		return new UniformRef(this, name);
	}

	public static ShaderProgram getActive() {
		return ACTIVE_PROGRAM.get();
	}

	public static void clearActive() {
		ACTIVE_PROGRAM.set(null);
	}

	/**
	 * Passing null clears every override, named ones included, not just the unnamed pair. The
	 * sampler is clamp-to-edge with linear or nearest filtering, taken from the shared sampler
	 * cache.
	 */
	public static void bindTexture(GpuTextureView textureView, boolean linearFiltering) {
		if (textureView == null) {
			clearBoundTexture();
			return;
		}

		FORCED_TEXTURE_VIEW.set(textureView);
		FORCED_TEXTURE_SAMPLER.set(RenderSystem.getSamplerCache().getClampToEdge(linearFiltering ? FilterMode.LINEAR : FilterMode.NEAREST));
	}

	/**
	 * Passing null removes only this name's entries and leaves other names and the unnamed
	 * override in place.
	 */
	public static void bindTexture(String samplerName, GpuTextureView textureView, boolean linearFiltering) {
		if (textureView == null) {
			FORCED_NAMED_VIEWS.get().remove(samplerName);
			FORCED_NAMED_SAMPLERS.get().remove(samplerName);
			return;
		}

		FORCED_NAMED_VIEWS.get().put(samplerName, textureView);
		FORCED_NAMED_SAMPLERS.get().put(samplerName, RenderSystem.getSamplerCache().getClampToEdge(linearFiltering ? FilterMode.LINEAR : FilterMode.NEAREST));
	}

	public static void clearBoundTexture() {
		FORCED_TEXTURE_VIEW.set(null);
		FORCED_TEXTURE_SAMPLER.set(null);
		FORCED_NAMED_VIEWS.get().clear();
		FORCED_NAMED_SAMPLERS.get().clear();
	}

	/**
	 * Stays in effect across draws until clearWorldTarget. Unlike texture overrides, draws never
	 * reset it.
	 */
	public static void setWorldTarget(GpuTextureView color, GpuTextureView depth) {
		worldColorTarget = color;
		worldDepthTarget = depth;
	}

	public static GpuTextureView getWorldColorTarget() {
		return worldColorTarget;
	}

	public static GpuTextureView getWorldDepthTarget() {
		return worldDepthTarget;
	}

	public static void clearWorldTarget() {
		worldColorTarget = null;
		worldDepthTarget = null;
	}

	/**
	 * Only IOException is caught. In that case the previous pipeline, uniforms and buffers are
	 * left untouched, and on a first run pipeline stays null. On success the uniforms reset to
	 * defaults and are marked dirty so the next immediate draw uploads them, and validation is
	 * cleared so the next draw precompiles again.
	 */
	protected void setup() {
		try {
			loadPipeline(mc.getResourceManager());
		} catch (IOException e) {
			return;
		}

		uniforms = new ShapeUniforms();
		markDirty();
		pipelineValidated = false;

		// Repeated setups from reloads or compile retries close the previous uniform buffer before
		// making a new one.
		if (uniformBuffer != null && !uniformBuffer.isClosed())
			uniformBuffer.close();

		// The GPU buffer is sized BUFFER_SIZE * 4096 bytes. The staging buffer holds one block,
		// which updateUniformBuffer rewrites in full on each upload.
		uniformBuffer = RenderSystem.getDevice().createBuffer(() -> "evolution_uniforms", 136,
				ShapeUniforms.BUFFER_SIZE * 4096);
		uniformSlice = uniformBuffer.slice();
		uniformData = ByteBuffer.allocateDirect(ShapeUniforms.BUFFER_SIZE).order(ByteOrder.nativeOrder());
	}

	/**
	 * Grow-only upload. With requests of 1024, 512 and 2048 bytes, the first allocates 1024, the
	 * second reuses it with a 512-byte slice, and the third closes it and allocates 2048. The
	 * returned slice covers exactly the bytes remaining in data.
	 */
	private GpuBufferSlice uploadVertices(ByteBuffer data) {
		int size = data.remaining();

		if (vertexGpuBuffer == null || vertexGpuBufferCapacity < size) {
			if (vertexGpuBuffer != null)
				vertexGpuBuffer.close();

			vertexGpuBuffer = RenderSystem.getDevice().createBuffer(() -> "evolution_vertices_" + this.id.getPath(), 40, size);
			vertexGpuBufferCapacity = size;
		}

		GpuBufferSlice slice = vertexGpuBuffer.slice(0L, size);
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, data);

		return slice;
	}

	/**
	 * Mirrors uploadVertices but returns the whole buffer, not a slice. The draw limits reading
	 * through the index count it passes to drawIndexed.
	 */
	private GpuBuffer uploadIndices(ByteBuffer data) {
		int size = data.remaining();

		if (indexGpuBuffer == null || indexGpuBufferCapacity < size) {
			if (indexGpuBuffer != null)
				indexGpuBuffer.close();

			indexGpuBuffer = RenderSystem.getDevice().createBuffer(() -> "evolution_indices_" + this.id.getPath(), 72, size);
			indexGpuBufferCapacity = size;
		}

		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(indexGpuBuffer.slice(0L, size), data);

		return indexGpuBuffer;
	}

	/**
	 * Captures the model-view matrix once. Model-view changes made before endSharedTransform are
	 * not seen by drawShared or by batch records in between.
	 */
	public static void beginSharedTransform() {
		sharedTransform = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy(), COLOR_MODULATOR, ZERO_OFFSET,
				IDENTITY_TEXTURE_MATRIX);
	}

	public static void endSharedTransform() {
		sharedTransform = null;
	}

	/**
	 * Static and shared by every program. Each upload writes from offset 0, so a slice returned
	 * earlier points at overwritten bytes, or at a closed buffer after growth. Use it before the
	 * next upload.
	 */
	public static GpuBufferSlice uploadSharedVertices(ByteBuffer data) {
		int size = data.remaining();

		if (sharedVertexBuffer == null || sharedVertexCapacity < size) {
			if (sharedVertexBuffer != null)
				sharedVertexBuffer.close();

			sharedVertexBuffer = RenderSystem.getDevice().createBuffer(SHARED_VERTEX_BUFFER_LABEL, 40, size);
			sharedVertexCapacity = size;
		}

		GpuBufferSlice slice = sharedVertexBuffer.slice(0L, size);
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, data);

		return slice;
	}

	public void drawShared(GpuBufferSlice vertices, int indexCount) {
		drawShared(vertices, indexCount, null, 0);
	}

	/**
	 * Draws quads from a slice returned by uploadSharedVertices, using generated sequential
	 * indices. No index data is uploaded, so indexCount alone sets how much is drawn.
	 */
	public void drawShared(GpuBufferSlice vertices, int indexCount, int[] scissors, int scissorCount) {
		// Every early return clears the texture overrides, so a binding meant for this draw cannot
		// leak into the next one.
		if (pipeline == null || !programsReady || vertices == null || indexCount <= 0) {
			clearBoundTexture();
			clearActive();
			return;
		}

		if (!ensurePipelineCompiled()) {
			clearBoundTexture();
			clearActive();
			return;
		}

		ScissorState scissorState = RenderSystem.getScissorStateForRenderTypeDraws();

		// An enabled scissor with zero or negative width or height clips everything, so the draw
		// is skipped before any GPU work.
		if (scissorState.enabled() && (scissorState.width() <= 0 || scissorState.height() <= 0)) {
			clearBoundTexture();
			clearActive();
			return;
		}

		// A declared sampler with no view available aborts the draw rather than binding null
		// textures.
		if (!hasResolvableSamplers()) {
			clearBoundTexture();
			clearActive();
			return;
		}

		try {
			GuiBatchRenderer.flush();

			GpuBufferSlice transform = sharedTransform != null
					? sharedTransform
					: RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy(), COLOR_MODULATOR, ZERO_OFFSET,
						IDENTITY_TEXTURE_MATRIX);

			// The sequential buffer for quad topology is requested large enough for indexCount
			// indices. Its index type comes from seq.type(), not from the caller.
			RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
			GpuBuffer indices = seq.getBuffer(indexCount);

			RenderTarget mainRenderTarget = mc.gameRenderer.mainRenderTarget();
			GpuTextureView colorView;
			GpuTextureView depthView = null;

			// The target is chosen in this order: output override first, then the world target,
			// then the main render target. With an override, depth is attached only if the main
			// target uses depth, preferring the depth override when one exists.
			if (RenderSystem.outputColorTextureOverride != null) {
				colorView = RenderSystem.outputColorTextureOverride;

				if (mainRenderTarget.useDepth)
					depthView = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : mainRenderTarget.getDepthTextureView();
			} else if (worldColorTarget != null) {
				colorView = worldColorTarget;
				depthView = worldDepthTarget;
			} else {
				colorView = mainRenderTarget.getColorTextureView();

				if (mainRenderTarget.useDepth)
					depthView = mainRenderTarget.getDepthTextureView();
			}

			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			// Pending uniform values are written through the encoder before the render pass is
			// opened.
			updateUniformBuffer(encoder);

			try (RenderPass renderPass = encoder.createRenderPass(SHARED_PASS_LABEL, colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
				renderPass.setPipeline(pipeline);
				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform(DYNAMIC_TRANSFORMS_NAME, transform);

				if (uniformSlice != null)
					renderPass.setUniform(EVOLUTION_UNIFORMS_NAME, uniformSlice);

				bindSamplers(renderPass);
				renderPass.setVertexBuffer(0, vertices);
				renderPass.setIndexBuffer(indices, seq.type());

				// Each rectangle is read from scissors[4i] to scissors[4i+3]. With scissorCount 2,
				// indices 0 to 3 and 4 to 7 are used, and the full index range is drawn twice,
				// clipped each time. The array must hold at least 4 * scissorCount ints. In this
				// branch the render-type scissor state is ignored.
				if (scissors != null && scissorCount > 0) {
					// one draw per scissor rectangle
					for (int i = 0; i < scissorCount; i++) {
						int base = i * SCISSOR_STRIDE;

						renderPass.enableScissor(scissors[base], scissors[base + 1], scissors[base + 2], scissors[base + 3]);
						renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
					}
				} else {
					if (scissorState.enabled())
						renderPass.enableScissor(scissorState.x(), scissorState.y(), scissorState.width(), scissorState.height());

					renderPass.drawIndexed(indexCount, 1, 0, 0, 0);
				}
			}
		} finally {
			// Runs even when a GPU call throws, so overrides and the active program never outlive
			// this call.
			clearBoundTexture();
			clearActive();
		}
	}

	/**
	 * Takes ownership of meshData and closes it on every path, including early returns and the
	 * batched path, so callers must not use it afterwards.
	 */
	public void draw(RenderType renderType, MeshData meshData) {
		if (pipeline == null || !programsReady) {
			meshData.close();
			clearBoundTexture();
			clearActive();
			return;
		}

		if (!ensurePipelineCompiled()) {
			meshData.close();
			clearBoundTexture();
			clearActive();
			return;
		}

		ScissorState scissorState = RenderSystem.getScissorStateForRenderTypeDraws();

		if (scissorState.enabled() && (scissorState.width() <= 0 || scissorState.height() <= 0)) {
			meshData.close();
			clearBoundTexture();
			clearActive();
			return;
		}

		if (!hasResolvableSamplers()) {
			meshData.close();
			clearBoundTexture();
			clearActive();
			return;
		}

		try {
			// Only non-indexed quad meshes can be batched while recording. Any other mesh flushes
			// the batch and is drawn directly below.
			if (GuiBatchRenderer.isRecording() && meshData.indexBuffer() == null && meshData.drawState().primitiveTopology() == PrimitiveTopology.QUADS) {
				recordBatched(meshData, scissorState);
				return;
			}

			GuiBatchRenderer.flush();

			GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy(), COLOR_MODULATOR, ZERO_OFFSET,
					IDENTITY_TEXTURE_MATRIX);

			GpuBufferSlice vertexBuffer = uploadVertices(meshData.vertexBuffer());
			GpuBuffer indexBuffer;
			IndexType indexType;

			// With no index data, indices are generated for the mesh's topology and index count.
			// Otherwise the mesh's own indices are uploaded and its declared index type is used.
			if (meshData.indexBuffer() == null) {
				RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(meshData.drawState().primitiveTopology());

				indexBuffer = seq.getBuffer(meshData.drawState().indexCount());
				indexType = seq.type();
			} else {
				indexBuffer = uploadIndices(meshData.indexBuffer());
				indexType = meshData.drawState().indexType();
			}

			RenderTarget mainRenderTarget = mc.gameRenderer.mainRenderTarget();
			GpuTextureView colorView;
			GpuTextureView depthView = null;

			if (RenderSystem.outputColorTextureOverride != null) {
				colorView = RenderSystem.outputColorTextureOverride;

				if (mainRenderTarget.useDepth)
					depthView = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : mainRenderTarget.getDepthTextureView();
			} else if (worldColorTarget != null) {
				colorView = worldColorTarget;
				depthView = worldDepthTarget;
			} else {
				colorView = mainRenderTarget.getColorTextureView();

				if (mainRenderTarget.useDepth)
					depthView = mainRenderTarget.getDepthTextureView();
			}

			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			updateUniformBuffer(encoder);

			try (RenderPass renderPass = encoder.createRenderPass(() -> "evolution_custom_shader", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
				renderPass.setPipeline(pipeline);

				if (scissorState.enabled())
					renderPass.enableScissor(scissorState.x(), scissorState.y(), scissorState.width(), scissorState.height());

				RenderSystem.bindDefaultUniforms(renderPass);
				renderPass.setUniform(DYNAMIC_TRANSFORMS_NAME, transform);

				if (uniformSlice != null)
					renderPass.setUniform(EVOLUTION_UNIFORMS_NAME, uniformSlice);

				bindSamplers(renderPass);

				renderPass.setVertexBuffer(0, vertexBuffer);
				renderPass.setIndexBuffer(indexBuffer, indexType);
				renderPass.drawIndexed(meshData.drawState().indexCount(), 1, 0, 0, 0);
			}
		} finally {
			clearBoundTexture();
			clearActive();
			meshData.close();
		}
	}

	/**
	 * Per sampler, a named override wins. Otherwise the unnamed override is used, or else the
	 * current texture from EvoRenderTypes via the texture manager. With samplers Sampler0 and Mask
	 * and only Mask bound by name, Sampler0 takes the current texture. If there is none, it stays
	 * null and false is returned.
	 */
	private boolean resolveSamplers() {
		GpuTextureView view = FORCED_TEXTURE_VIEW.get();
		GpuSampler sampler = FORCED_TEXTURE_SAMPLER.get();

		if (view == null) {
			Identifier texId = EvoRenderTypes.getCurrentTexture();

			if (texId != null) {
				AbstractTexture tex = mc.getTextureManager().getTexture(texId);

				if (tex != null) {
					view = tex.getTextureView();
					sampler = tex.getSampler();
				}
			}
		}

		// Covers overrides without a sampler and textures that returned none. A named view bound
		// without its own sampler also gets this one.
		if (sampler == null)
			sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

		Map<String, GpuTextureView> namedViews = FORCED_NAMED_VIEWS.get();
		Map<String, GpuSampler> namedSamplers = FORCED_NAMED_SAMPLERS.get();
		boolean allResolved = true;

		for (int i = 0; i < samplerNames.size(); i++) {
			String name = samplerNames.get(i);
			GpuTextureView namedView = namedViews.get(name);

			if (namedView != null) {
				GpuSampler namedSampler = namedSamplers.get(name);
				resolvedSamplerViews[i] = namedView;
				resolvedSamplers[i] = namedSampler != null ? namedSampler : sampler;
			} else if (view != null) {
				resolvedSamplerViews[i] = view;
				resolvedSamplers[i] = sampler;
			} else {
				resolvedSamplerViews[i] = null;
				resolvedSamplers[i] = null;
				allResolved = false;
			}
		}

		return allResolved;
	}

	/**
	 * Programs that declare no samplers skip resolution entirely, so they never depend on texture
	 * state.
	 */
	private boolean hasResolvableSamplers() {
		if (samplerNames.isEmpty())
			return true;

		return resolveSamplers();
	}

	/**
	 * Relies on resolveSamplers having run in the same call. Otherwise the arrays hold whatever an
	 * earlier resolution left.
	 */
	private void bindSamplers(RenderPass renderPass) {
		for (int i = 0; i < samplerNames.size(); i++)
			renderPass.bindTexture(samplerNames.get(i), resolvedSamplerViews[i], resolvedSamplers[i]);
	}

	private void recordSamplers() {
		for (int i = 0; i < samplerNames.size(); i++)
			GuiBatchRenderer.recordSampler(samplerNames.get(i), resolvedSamplerViews[i], resolvedSamplers[i]);
	}

	/**
	 * Uses the same precedence as the inline target choice in the draw methods, for batch records
	 * that carry their targets with them.
	 */
	private static GpuTextureView resolveColorTarget() {
		if (RenderSystem.outputColorTextureOverride != null)
			return RenderSystem.outputColorTextureOverride;

		if (worldColorTarget != null)
			return worldColorTarget;

		return mc.gameRenderer.mainRenderTarget().getColorTextureView();
	}

	/**
	 * Uses the same depth rules as the draw methods. With a world target set, its depth view is
	 * returned as-is, even when null.
	 */
	private static GpuTextureView resolveDepthTarget() {
		GpuTextureView depthView = null;
		RenderTarget mainRenderTarget = mc.gameRenderer.mainRenderTarget();

		if (RenderSystem.outputColorTextureOverride != null) {
			if (mainRenderTarget.useDepth)
				depthView = RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : mainRenderTarget.getDepthTextureView();
		} else if (worldColorTarget != null) {
			depthView = worldDepthTarget;
		} else if (mainRenderTarget.useDepth) {
			depthView = mainRenderTarget.getDepthTextureView();
		}

		return depthView;
	}

	/**
	 * Returns false only when nothing is being recorded or the program is not ready, leaving the
	 * caller to draw another way. True means the quad was handled, even when it was dropped for a
	 * compile failure or an empty scissor. Shape values go through writeShape's slot rather than
	 * currentUniformOffset, and samplers are neither resolved nor recorded.
	 */
	public boolean tryRecordShapeQuad(float shapeType, Matrix3x2fc transform, float x, float y, float width, float height, int color0, int color1, int color2,
			int color3) {
		if (!GuiBatchRenderer.isRecording() || pipeline == null || !programsReady)
			return false;

		if (!ensurePipelineCompiled()) {
			clearBoundTexture();
			clearActive();
			return true;
		}

		ScissorState scissorState = RenderSystem.getScissorStateForRenderTypeDraws();

		if (scissorState.enabled() && (scissorState.width() <= 0 || scissorState.height() <= 0)) {
			clearBoundTexture();
			clearActive();
			return true;
		}

		try {
			int slot = GuiBatchRenderer.writeShape(uniforms, shapeType);

			GuiBatchRenderer.beginCommand();
			GuiBatchRenderer.recordShapeQuad(pipeline, GuiBatchRenderer.shapeChunkOffset(), currentDynamicSlice(), resolveColorTarget(), resolveDepthTarget(),
					scissorState, transform, x, y, width, height, slot, color0, color1, color2, color3);
		} finally {
			clearBoundTexture();
			clearActive();
		}

		return true;
	}

	/**
	 * Follows the same true/false contract as tryRecordShapeQuad, but also requires every declared
	 * sampler to resolve. The transform slice and uniform offset are taken before beginCommand,
	 * and samplers are recorded after it, in the same order recordBatched uses.
	 */
	public boolean tryRecordColorQuad(Matrix3x2fc transform, float x, float y, float width, float height, int color0, int color1, int color2, int color3) {
		if (!GuiBatchRenderer.isRecording() || pipeline == null || !programsReady)
			return false;

		if (!ensurePipelineCompiled()) {
			clearBoundTexture();
			clearActive();
			return true;
		}

		ScissorState scissorState = RenderSystem.getScissorStateForRenderTypeDraws();

		if (scissorState.enabled() && (scissorState.width() <= 0 || scissorState.height() <= 0)) {
			clearBoundTexture();
			clearActive();
			return true;
		}

		if (!hasResolvableSamplers()) {
			clearBoundTexture();
			clearActive();
			return true;
		}

		try {
			GpuBufferSlice dynamicSlice = currentDynamicSlice();
			int offset = currentUniformOffset();

			GuiBatchRenderer.beginCommand();
			recordSamplers();
			GuiBatchRenderer.recordColorQuad(pipeline, offset, dynamicSlice, resolveColorTarget(), resolveDepthTarget(), scissorState, transform, x, y, width,
					height, color0, color1, color2, color3);
		} finally {
			clearBoundTexture();
			clearActive();
		}

		return true;
	}

	/**
	 * Called only from draw after sampler resolution has succeeded. draw's finally block closes
	 * meshData once this returns.
	 */
	private void recordBatched(MeshData meshData, ScissorState scissorState) {
		GpuBufferSlice currentDynamic = currentDynamicSlice();
		int currentOffset = currentUniformOffset();

		GuiBatchRenderer.beginCommand();
		recordSamplers();
		GuiBatchRenderer.endCommand(pipeline, currentOffset, currentDynamic, resolveColorTarget(), resolveDepthTarget(), meshData.vertexBuffer(),
				meshData.drawState().indexCount(), scissorState);
	}

	/**
	 * Sets programsReady even if some setups failed. Those programs keep a null pipeline and skip
	 * every draw.
	 */
	public static void loadAndSetupPrograms() {
		for (Runnable program : REGISTERED_PROGRAMS) {
			try {
				program.run();
			} catch (RuntimeException e) {
				// this program keeps its previous pipeline, or none
			}
		}
		programsReady = true;
	}

	public static boolean areProgramsReady() {
		return programsReady;
	}

	// Rebuilds the pipeline a limited number of times while it fails to compile
	private boolean ensurePipelineCompiled() {
		// A draw that triggers a rebuild still returns false, and the rebuilt pipeline is checked
		// on the next call. With a shader that never compiles, calls 1 to 8 each rebuild. From
		// call 9 on, false is returned without rebuilding, because setup does not reset the
		// counter.
		if (pipelineValidated)
			return true;

		if (RenderSystem.getDevice().precompilePipeline(this.pipeline).isValid()) {
			pipelineValidated = true;
			pipelineCompileAttempts = 0;

			return true;
		}

		if (pipelineCompileAttempts >= MAX_PIPELINE_COMPILE_ATTEMPTS)
			return false;

		pipelineCompileAttempts++;
		setup();

		return false;
	}

	/**
	 * The int is widened to float, so values above 2^24 lose precision. For example, 16777217
	 * arrives as 16777216.
	 */
	void setUniform(String name, int value) {
		setUniform(name, (float) value);
	}

	void setUniform(String name, float value) {
		setUniformValues(name, value, 0f, 0f, 0f, 1);
	}

	void setUniform(String name, float value1, float value2) {
		setUniformValues(name, value1, value2, 0f, 0f, 2);
	}

	void setUniform(String name, float value1, float value2, float value3) {
		setUniformValues(name, value1, value2, value3, 0f, 3);
	}

	void setUniform(String name, float value1, float value2, float value3, float value4) {
		setUniformValues(name, value1, value2, value3, value4, 4);
	}

	/**
	 * Names must match exactly, and unknown names are ignored without marking anything dirty. A
	 * named value given too few components is also ignored, so setUniform with Radius and two
	 * floats changes nothing. Glow, glass, gloss, backdrop and sky fields have no case here and
	 * can only be set through their setters.
	 */
	private void setUniformValues(String name, float value1, float value2, float value3, float value4, int componentCount) {
		switch (name) {
			case "Size": {
				if (componentCount < 2)
					return;

				uniforms.sizeX = value1;
				uniforms.sizeY = value2;
				markDirty();
				return;
			}
			case "Radius": {
				if (componentCount < 4)
					return;

				uniforms.radiusX = value1;
				uniforms.radiusY = value2;
				uniforms.radiusZ = value3;
				uniforms.radiusW = value4;
				markDirty();
				return;
			}
			// Two or more components set both axes. One component sets X and zeroes Y, the same as
			// setSmoothness(float).
			case "Smoothness": {
				if (componentCount >= 2) {
					uniforms.smoothnessX = value1;
					uniforms.smoothnessY = value2;
				} else if (componentCount >= 1) {
					uniforms.smoothnessX = value1;
					uniforms.smoothnessY = 0f;
				}

				markDirty();
				return;
			}
			case "CornerSmoothness": {
				if (componentCount < 1)
					return;

				uniforms.cornerSmoothness = value1;
				markDirty();
				return;
			}
			case "Thickness": {
				if (componentCount < 1)
					return;

				uniforms.thickness = value1;
				markDirty();
				return;
			}
			case "CornerIndex": {
				if (componentCount < 1)
					return;

				uniforms.cornerIndex = value1;
				markDirty();
				return;
			}
			case "Progress": {
				if (componentCount < 1)
					return;

				uniforms.progress = value1;
				markDirty();
				return;
			}
			case "Fade": {
				if (componentCount < 1)
					return;

				uniforms.fade = value1;
				markDirty();
				return;
			}
			case "StripeWidth": {
				if (componentCount < 1)
					return;

				uniforms.stripeWidth = value1;
				markDirty();
				return;
			}
			case "TopLeftColor": {
				if (componentCount < 4)
					return;

				uniforms.topLeftR = value1;
				uniforms.topLeftG = value2;
				uniforms.topLeftB = value3;
				uniforms.topLeftA = value4;
				markDirty();
				return;
			}
			case "BottomLeftColor": {
				if (componentCount < 4)
					return;

				uniforms.bottomLeftR = value1;
				uniforms.bottomLeftG = value2;
				uniforms.bottomLeftB = value3;
				uniforms.bottomLeftA = value4;
				markDirty();
				return;
			}
			case "TopRightColor": {
				if (componentCount < 4)
					return;

				uniforms.topRightR = value1;
				uniforms.topRightG = value2;
				uniforms.topRightB = value3;
				uniforms.topRightA = value4;
				markDirty();
				return;
			}
			case "BottomRightColor": {
				if (componentCount < 4)
					return;

				uniforms.bottomRightR = value1;
				uniforms.bottomRightG = value2;
				uniforms.bottomRightB = value3;
				uniforms.bottomRightA = value4;

				markDirty();
				return;
			}
			case "BlurRadius": {
				if (componentCount < 1)
					return;

				uniforms.blurRadius = value1;
				markDirty();
				return;
			}
			case "Resolution": {
				if (componentCount < 2)
					return;

				uniforms.resolutionX = value1;
				uniforms.resolutionY = value2;
				markDirty();
				return;
			}
			case "Offset": {
				if (componentCount < 1)
					return;

				uniforms.offset = value1;
				markDirty();
				return;
			}
			case "Saturation": {
				if (componentCount < 1)
					return;

				uniforms.saturation = value1;
				markDirty();
				return;
			}
			case "TintIntensity": {
				if (componentCount < 1)
					return;

				uniforms.tintIntensity = value1;
				markDirty();
				return;
			}
			case "TintColor": {
				if (componentCount < 3)
					return;

				uniforms.tintColorR = value1;
				uniforms.tintColorG = value2;
				uniforms.tintColorB = value3;

				markDirty();
				return;
			}
			case "Range": {
				if (componentCount < 1)
					return;

				uniforms.range = value1;
				markDirty();
				return;
			}
			case "Outline": {
				if (componentCount < 1)
					return;

				uniforms.outline = value1;
				markDirty();
				return;
			}
			case "OutlineThickness": {
				if (componentCount < 1)
					return;

				uniforms.outlineThickness = value1;
				markDirty();
				return;
			}
			case "OutlineColor": {
				if (componentCount < 4)
					return;

				uniforms.outlineColorR = value1;
				uniforms.outlineColorG = value2;
				uniforms.outlineColorB = value3;
				uniforms.outlineColorA = value4;
				markDirty();
				return;
			}
			case "EnableFadeout": {
				if (componentCount < 1)
					return;

				uniforms.enableFadeout = value1;
				markDirty();
				return;
			}
			case "FadeoutStart": {
				if (componentCount < 1)
					return;

				uniforms.fadeoutStart = value1;
				markDirty();
				return;
			}
			case "FadeoutEnd": {
				if (componentCount < 1)
					return;

				uniforms.fadeoutEnd = value1;
				markDirty();
				return;
			}
			case "MaxWidth": {
				if (componentCount < 1)
					return;

				uniforms.maxWidth = value1;
				markDirty();
				return;
			}
			case "TextPosX": {
				if (componentCount < 1)
					return;

				uniforms.textPosX = value1;
				markDirty();
				return;
			}
			case "Time": {
				if (componentCount < 1)
					return;

				uniforms.time = value1;
				markDirty();
				return;
			}
			case "HandColor": {
				if (componentCount < 4)
					return;

				uniforms.handR = value1;
				uniforms.handG = value2;
				uniforms.handB = value3;
				uniforms.handA = value4;
				markDirty();
				return;
			}
			case "HandShaderMode": {
				if (componentCount < 1)
					return;

				uniforms.handShaderMode = value1;
				markDirty();
				return;
			}
			case "HandShaderOnly": {
				if (componentCount < 1)
					return;

				uniforms.handShaderOnly = value1;
				markDirty();
				return;
			}
			case "MaskTopY": {
				if (componentCount < 1)
					return;

				uniforms.maskTopY = value1;
				markDirty();
				return;
			}
			case "MaskBottomY": {
				if (componentCount < 1)
					return;

				uniforms.maskBottomY = value1;
				markDirty();
				return;
			}
			// One value sets both the top and bottom fade. MaskFadeWidth below does the same for
			// left and right.
			case "MaskFadeHeight": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeTop = value1;
				uniforms.maskFadeBottom = value1;
				markDirty();
				return;
			}
			case "MaskFadeTop": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeTop = value1;
				markDirty();
				return;
			}
			case "MaskFadeBottom": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeBottom = value1;
				markDirty();
				return;
			}
			case "MaskBypass": {
				if (componentCount < 1)
					return;

				uniforms.maskBypass = value1;
				markDirty();
				return;
			}
			case "MaskLeftX": {
				if (componentCount < 1)
					return;

				uniforms.maskLeftX = value1;
				markDirty();
				return;
			}
			case "MaskRightX": {
				if (componentCount < 1)
					return;

				uniforms.maskRightX = value1;
				markDirty();
				return;
			}
			case "MaskFadeWidth": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeLeft = value1;
				uniforms.maskFadeRight = value1;

				markDirty();
				return;
			}
			case "MaskFadeLeft": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeLeft = value1;
				markDirty();
				return;
			}
			case "MaskFadeRight": {
				if (componentCount < 1)
					return;

				uniforms.maskFadeRight = value1;
				markDirty();
				return;
			}
			case "CameraPos": {
				if (componentCount < 3)
					return;

				uniforms.cameraPosX = value1;
				uniforms.cameraPosY = value2;
				uniforms.cameraPosZ = value3;
				markDirty();
				return;
			}
			case "SmokeCamShift": {
				if (componentCount < 2)
					return;

				uniforms.smokeCamShiftX = value1;
				uniforms.smokeCamShiftY = value2;
				markDirty();
				return;
			}
			// These cases, down to Tint, skip the component check and use only the first value,
			// whatever count is passed.
			case "SmokeIntensity": {
				uniforms.smokeIntensity = value1;
				markDirty();
				return;
			}
			case "SmokeSpeed": {
				uniforms.smokeSpeed = value1;
				markDirty();
				return;
			}
			case "SmokeLength": {
				uniforms.smokeLength = value1;
				markDirty();
				return;
			}
			case "SmokeTrailSoftness": {
				uniforms.smokeTrailSoftness = value1;
				markDirty();
				return;
			}
			case "SmokeTrailBlur": {
				uniforms.smokeTrailBlur = value1;
				markDirty();
				return;
			}
			case "SmokeAmount": {
				uniforms.smokeAmount = value1;
				markDirty();
				return;
			}
			case "SmokeActivity": {
				uniforms.smokeActivity = value1;
				markDirty();
				return;
			}
			case "SmokeTrailFade": {
				uniforms.smokeTrailFade = value1;
				markDirty();
				return;
			}
			case "SmokeSlash": {
				uniforms.smokeSlash = value1;
				markDirty();
				return;
			}
			case "SmokeSlashDir": {
				uniforms.smokeSlashDir = value1;
				markDirty();
				return;
			}
			case "SmokeSwingHand": {
				uniforms.smokeSwingHand = value1;
				markDirty();
				return;
			}
			case "SmokeHandSoftness": {
				uniforms.smokeHandSoftness = value1;
				markDirty();
				return;
			}
			case "SmokeHandBlur": {
				uniforms.smokeHandBlur = value1;
				markDirty();
				return;
			}
			case "SmokeHeight": {
				uniforms.smokeHeight = value1;
				markDirty();
				return;
			}
			case "SmokeWind": {
				uniforms.smokeWind = value1;
				markDirty();
				return;
			}
			case "SmokeWave": {
				uniforms.smokeWave = value1;
				markDirty();
				return;
			}
			case "Refraction": {
				uniforms.refraction = value1;
				markDirty();
				return;
			}
			case "BevelDepth": {
				uniforms.bevelDepth = value1;
				markDirty();
				return;
			}
			case "BevelWidth": {
				uniforms.bevelWidth = value1;
				markDirty();
				return;
			}
			case "TiltX": {
				uniforms.tiltX = value1;
				markDirty();
				return;
			}
			case "TiltY": {
				uniforms.tiltY = value1;
				markDirty();
				return;
			}
			case "Frost": {
				uniforms.frost = value1;
				markDirty();
				return;
			}
			case "Tint": {
				uniforms.tint = value1;
				markDirty();
				return;
			}
		}
	}

	/**
	 * This setter and the ones through setResolution compare before writing and mark dirty only on
	 * a real change, which keeps the cached batch slot valid. Because the comparison uses !=, a
	 * NaN argument never compares equal and always marks dirty.
	 */
	public void setSize(float x, float y) {
		if (uniforms.sizeX != x || uniforms.sizeY != y) {
			uniforms.sizeX = x;
			uniforms.sizeY = y;
			markDirty();
		}
	}

	public void setRadius(float radiusX, float radiusY, float radiusZ, float radiusW) {
		if (uniforms.radiusX != radiusX || uniforms.radiusY != radiusY || uniforms.radiusZ != radiusZ || uniforms.radiusW != radiusW) {
			uniforms.radiusX = radiusX;
			uniforms.radiusY = radiusY;
			uniforms.radiusZ = radiusZ;
			uniforms.radiusW = radiusW;
			markDirty();
		}
	}

	/**
	 * Also resets Y to 0. After setSmoothness(2, 3), calling setSmoothness(2) still counts as a
	 * change because Y goes from 3 to 0.
	 */
	public void setSmoothness(float smoothness) {
		if (uniforms.smoothnessX != smoothness || uniforms.smoothnessY != 0f) {
			uniforms.smoothnessX = smoothness;
			uniforms.smoothnessY = 0f;
			markDirty();
		}
	}

	public void setSmoothness(float x, float y) {
		if (uniforms.smoothnessX != x || uniforms.smoothnessY != y) {
			uniforms.smoothnessX = x;
			uniforms.smoothnessY = y;
			markDirty();
		}
	}

	public void setCornerSmoothness(float smoothness) {
		if (uniforms.cornerSmoothness != smoothness) {
			uniforms.cornerSmoothness = smoothness;
			markDirty();
		}
	}

	public void setThickness(float thickness) {
		if (uniforms.thickness != thickness) {
			uniforms.thickness = thickness;
			markDirty();
		}
	}

	public void setCornerIndex(float index) {
		if (uniforms.cornerIndex != index) {
			uniforms.cornerIndex = index;
			markDirty();
		}
	}

	public void setProgress(float progress) {
		if (uniforms.progress != progress) {
			uniforms.progress = progress;
			markDirty();
		}
	}

	public void setFade(float fade) {
		if (uniforms.fade != fade) {
			uniforms.fade = fade;
			markDirty();
		}
	}

	public void setGlow(float radius, float intensity) {
		if (uniforms.glowRadius != radius || uniforms.glowIntensity != intensity) {
			uniforms.glowRadius = radius;
			uniforms.glowIntensity = intensity;
			markDirty();
		}
	}

	public void setGlowColor(float r, float g, float b, float a) {
		if (uniforms.glowColorR != r || uniforms.glowColorG != g || uniforms.glowColorB != b || uniforms.glowColorA != a) {
			uniforms.glowColorR = r;
			uniforms.glowColorG = g;
			uniforms.glowColorB = b;
			uniforms.glowColorA = a;
			markDirty();
		}
	}

	public void setShapeExtra(float shapeExtra) {
		if (uniforms.shapeExtra != shapeExtra) {
			uniforms.shapeExtra = shapeExtra;
			markDirty();
		}
	}

	public void setStripeWidth(float width) {
		if (uniforms.stripeWidth != width) {
			uniforms.stripeWidth = width;
			markDirty();
		}
	}

	public void setTopLeftColor(float r, float g, float b, float a) {
		if (uniforms.topLeftR != r || uniforms.topLeftG != g || uniforms.topLeftB != b || uniforms.topLeftA != a) {
			uniforms.topLeftR = r;
			uniforms.topLeftG = g;
			uniforms.topLeftB = b;
			uniforms.topLeftA = a;
			markDirty();
		}
	}

	/**
	 * This setter and setTopRightColor mark dirty on every call, unlike the two neighbouring
	 * corner setters that compare first.
	 */
	public void setBottomLeftColor(float r, float g, float b, float a) {
		uniforms.bottomLeftR = r;
		uniforms.bottomLeftG = g;
		uniforms.bottomLeftB = b;
		uniforms.bottomLeftA = a;
		markDirty();
	}

	public void setTopRightColor(float r, float g, float b, float a) {
		uniforms.topRightR = r;
		uniforms.topRightG = g;
		uniforms.topRightB = b;
		uniforms.topRightA = a;
		markDirty();
	}

	public void setBottomRightColor(float r, float g, float b, float a) {
		if (uniforms.bottomRightR != r || uniforms.bottomRightG != g || uniforms.bottomRightB != b || uniforms.bottomRightA != a) {
			uniforms.bottomRightR = r;
			uniforms.bottomRightG = g;
			uniforms.bottomRightB = b;
			uniforms.bottomRightA = a;
			markDirty();
		}
	}

	public void setBlurRadius(float radius) {
		if (uniforms.blurRadius != radius) {
			uniforms.blurRadius = radius;
			markDirty();
		}
	}

	public void setResolution(float width, float height) {
		if (uniforms.resolutionX != width || uniforms.resolutionY != height) {
			uniforms.resolutionX = width;
			uniforms.resolutionY = height;
			markDirty();
		}
	}

	/**
	 * From here through setGlassDepth, setters mark dirty unconditionally. Each call forces a new
	 * upload and a new batch slot write on the next draw or record.
	 */
	public void setOffset(float offset) {
		uniforms.offset = offset;
		markDirty();
	}

	public void setSaturation(float saturation) {
		uniforms.saturation = saturation;
		markDirty();
	}

	public void setTintIntensity(float intensity) {
		uniforms.tintIntensity = intensity;
		markDirty();
	}

	public void setTintColor(float r, float g, float b) {
		uniforms.tintColorR = r;
		uniforms.tintColorG = g;
		uniforms.tintColorB = b;
		markDirty();
	}

	public void setRange(float range) {
		uniforms.range = range;
		markDirty();
	}

	public void setOutline(float outline) {
		uniforms.outline = outline;
		markDirty();
	}

	public void setOutlineThickness(float thickness) {
		uniforms.outlineThickness = thickness;
		markDirty();
	}

	public void setOutlineColor(float r, float g, float b, float a) {
		uniforms.outlineColorR = r;
		uniforms.outlineColorG = g;
		uniforms.outlineColorB = b;
		uniforms.outlineColorA = a;
		markDirty();
	}

	public void setEnableFadeout(float enable) {
		uniforms.enableFadeout = enable;
		markDirty();
	}

	public void setFadeoutStart(float start) {
		uniforms.fadeoutStart = start;
		markDirty();
	}

	public void setFadeoutEnd(float end) {
		uniforms.fadeoutEnd = end;
		markDirty();
	}

	public void setMaxWidth(float maxWidth) {
		uniforms.maxWidth = maxWidth;
		markDirty();
	}

	public void setTextPosX(float textPosX) {
		uniforms.textPosX = textPosX;
		markDirty();
	}

	public void setTime(float time) {
		uniforms.time = time;
		markDirty();
	}

	public void setHandColor(float r, float g, float b, float a) {
		uniforms.handR = r;
		uniforms.handG = g;
		uniforms.handB = b;
		uniforms.handA = a;
		markDirty();
	}

	public void setHandShaderMode(float mode) {
		uniforms.handShaderMode = mode;
		markDirty();
	}

	public void setHandShaderOnly(float flag) {
		uniforms.handShaderOnly = flag;
		markDirty();
	}

	public void setMaskTopY(float y) {
		uniforms.maskTopY = y;
		markDirty();
	}

	public void setMaskBottomY(float y) {
		uniforms.maskBottomY = y;
		markDirty();
	}

	public void setMaskFadeHeight(float fade) {
		uniforms.maskFadeTop = fade;
		uniforms.maskFadeBottom = fade;
		markDirty();
	}

	public void setMaskFadeTop(float fade) {
		uniforms.maskFadeTop = fade;
		markDirty();
	}

	public void setMaskFadeBottom(float fade) {
		uniforms.maskFadeBottom = fade;
		markDirty();
	}

	public void setMaskBypass(float bypass) {
		uniforms.maskBypass = bypass;
		markDirty();
	}

	public void setMaskLeftX(float x) {
		uniforms.maskLeftX = x;
		markDirty();
	}

	public void setMaskRightX(float x) {
		uniforms.maskRightX = x;
		markDirty();
	}

	public void setMaskFadeWidth(float fade) {
		uniforms.maskFadeLeft = fade;
		uniforms.maskFadeRight = fade;
		markDirty();
	}

	public void setMaskFadeLeft(float fade) {
		uniforms.maskFadeLeft = fade;
		markDirty();
	}

	public void setMaskFadeRight(float fade) {
		uniforms.maskFadeRight = fade;
		markDirty();
	}

	public void setCameraPos(float x, float y, float z) {
		uniforms.cameraPosX = x;
		uniforms.cameraPosY = y;
		uniforms.cameraPosZ = z;
		markDirty();
	}

	public void setRefraction(float value) {
		uniforms.refraction = value;
		markDirty();
	}

	public void setBevelDepth(float value) {
		uniforms.bevelDepth = value;
		markDirty();
	}

	public void setBevelWidth(float value) {
		uniforms.bevelWidth = value;
		markDirty();
	}

	public void setTiltX(float value) {
		uniforms.tiltX = value;
		markDirty();
	}

	public void setTiltY(float value) {
		uniforms.tiltY = value;
		markDirty();
	}

	public void setFrost(float value) {
		uniforms.frost = value;
		markDirty();
	}

	public void setGlassContrast(float contrast, float textLuma) {
		uniforms.glassContrast = contrast;
		uniforms.glassTextLuma = textLuma;
		markDirty();
	}

	public void setGlassSpecular(float strength, float lightX, float lightY) {
		uniforms.glassSpecular = strength;
		uniforms.glassLightX = lightX;
		uniforms.glassLightY = lightY;
		markDirty();
	}

	public void setGlassDispersion(float strength) {
		uniforms.glassDispersion = strength;
		markDirty();
	}

	public void setGlassRimGain(float gain) {
		uniforms.glassRimGain = gain;
		markDirty();
	}

	public void setGlassDepth(float depth) {
		uniforms.glassDepth = depth;
		markDirty();
	}

	/**
	 * The remaining setters return early when every value matches, so repeated identical calls
	 * leave both dirty flags untouched.
	 */
	public void setGlassSpan(float u, float v) {
		if (uniforms.glassSpanU == u && uniforms.glassSpanV == v)
			return;

		uniforms.glassSpanU = u;
		uniforms.glassSpanV = v;
		markDirty();
	}

	public void setTint(float intensity) {
		if (uniforms.tint == intensity)
			return;

		uniforms.tint = intensity;
		markDirty();
	}

	public void setGlossDirection(float dx, float dy) {
		if (uniforms.glossDirX == dx && uniforms.glossDirY == dy)
			return;

		uniforms.glossDirX = dx;
		uniforms.glossDirY = dy;
		markDirty();
	}

	public void setSweepOrigin(float x, float y) {
		if (uniforms.sweepOriginX == x && uniforms.sweepOriginY == y)
			return;

		uniforms.sweepOriginX = x;
		uniforms.sweepOriginY = y;
		markDirty();
	}

	public void setBackdrop(float mode, float intensity, float loop, float scale) {
		if (uniforms.backdropMode == mode && uniforms.backdropIntensity == intensity && uniforms.backdropLoop == loop && uniforms.backdropScale == scale)
			return;

		uniforms.backdropMode = mode;
		uniforms.backdropIntensity = intensity;
		uniforms.backdropLoop = loop;
		uniforms.backdropScale = scale;
		markDirty();
	}

	public void setSkyRotation(float sin, float cos) {
		if (uniforms.skyRotSin == sin && uniforms.skyRotCos == cos)
			return;

		uniforms.skyRotSin = sin;
		uniforms.skyRotCos = cos;
		markDirty();
	}

	public void setSkyFullDome(float full) {
		if (uniforms.skyFullDome == full)
			return;

		uniforms.skyFullDome = full;
		markDirty();
	}

	/**
	 * Sets both flags so the immediate path and the batch path each pick up the change on their
	 * next use.
	 */
	private void markDirty() {
		dirty = true;
		uniformsChanged = true;
	}

	// Reuses the batch uniform slot until the values or the batch generation change
	private int currentUniformOffset() {
		// The first record writes a slot and caches its offset. Later records with no changes in
		// the same generation reuse that offset. A change to the values or a new batch generation
		// writes a fresh slot.
		int gen = GuiBatchRenderer.uniformGeneration();

		if (uniformsChanged || cachedUniformGeneration != gen || cachedUniformOffset == -1) {
			cachedUniformOffset = GuiBatchRenderer.writeUniforms(uniforms);
			cachedUniformGeneration = gen;
			uniformsChanged = false;
		}

		return cachedUniformOffset;
	}

	/**
	 * Without a shared transform, every call writes a new transform from the current model-view
	 * matrix.
	 */
	private static GpuBufferSlice currentDynamicSlice() {
		GpuBufferSlice transform = sharedTransform;

		if (transform == null)
			transform = RenderSystem.getDynamicUniforms().writeTransform(RenderSystem.getModelViewMatrixCopy(), COLOR_MODULATOR, ZERO_OFFSET,
					IDENTITY_TEXTURE_MATRIX);

		return transform;
	}

	/**
	 * Skipped when nothing changed or setup has not created the buffers. clear() rewinds the
	 * staging buffer, the builder writes the uniforms in std140 layout, and flip() limits the
	 * upload to the bytes written. The dirty flag is cleared only after the write is queued.
	 */
	private void updateUniformBuffer(CommandEncoder encoder) {
		if (!dirty || uniformSlice == null || uniformData == null)
			return;

		uniformData.clear();

		Std140Builder builder = Std140Builder.intoBuffer(uniformData);
		uniforms.write(builder);
		uniformData.flip();
		encoder.writeToBuffer(uniformSlice, uniformData);
		dirty = false;
	}

	/**
	 * Reads shaders/core/<path>.json in the program's namespace. For an id with path gui/rect,
	 * that is shaders/core/gui/rect.json.
	 */
	private void loadPipeline(ResourceManager rm) throws IOException {
		try (BufferedReader reader = rm.openAsReader(Identifier.fromNamespaceAndPath(this.id.getNamespace(), "shaders/core/" + this.id.getPath() + ".json"))) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

			// Both keys are required. If either is missing, the get returns null and the call
			// throws an exception other than IOException, which setup does not catch.
			String vertexId = json.get("vertex").getAsString();
			String fragmentId = json.get("fragment").getAsString();

			Identifier vertex = Identifier.parse(vertexId);
			Identifier fragment = Identifier.parse(fragmentId);

			List<String> samplers = new ArrayList<>();
			JsonArray samplerArray = json.getAsJsonArray("samplers");

			// The samplers array is optional, and entries without a name are skipped. Order
			// matters, because the resolved arrays and the bind group layout are indexed in this
			// order.
			if (samplerArray != null) {
				for (JsonElement element : samplerArray) {
					JsonObject obj = element.getAsJsonObject();

					if (obj.has("name"))
						samplers.add(obj.get("name").getAsString());
				}
			}

			this.samplerNames = samplers;
			this.resolvedSamplerViews = new GpuTextureView[samplers.size()];
			this.resolvedSamplers = new GpuSampler[samplers.size()];

			// Slashes in the path become underscores, so path gui/rect gives pipeline location
			// pipeline/gui_rect in the same namespace.
			Identifier pipelineLocation = Identifier.fromNamespaceAndPath(this.id.getNamespace(), "pipeline/" + this.id.getPath().replace('/', '_'));

			BindGroupLayout.Builder samplerLayout = BindGroupLayout.builder().withUniform(uniformBlockName, UniformType.UNIFORM_BUFFER);

			for (String sampler : samplers)
				samplerLayout.withSampler(sampler);

			RenderPipeline.Builder pipelineBuilder = RenderPipeline.builder()
					.withLocation(pipelineLocation)
					.withVertexShader(vertex)
					.withFragmentShader(fragment)
					.withVertexBinding(0, this.vertexFormat)
					.withPrimitiveTopology(PrimitiveTopology.QUADS)
					.withCull(false);

			// Depth writing without depth testing uses ALWAYS_PASS, so every fragment writes
			// depth. With both flags off, no depth-stencil state is attached.
			if (this.useDepthTest || this.depthWrite)
				pipelineBuilder.withDepthStencilState(new DepthStencilState(this.useDepthTest ? this.depthCompare : CompareOp.ALWAYS_PASS, this.depthWrite));
			else
				pipelineBuilder.withDepthStencilState(Optional.empty());

			// Four shared layouts come first, then this program's own layout holding its uniform
			// block and samplers.
			pipelineBuilder.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(BindGroupLayouts.FOG).withBindGroupLayout(BindGroupLayouts.GLOBALS)
					.withBindGroupLayout(BindGroupLayouts.LIGHTING).withBindGroupLayout(samplerLayout.build());

			// noBlend wins over any blend function. Otherwise the given blend is used, falling
			// back to translucent when null.
			BlendFunction effectiveBlend = this.noBlend ? null : this.blend != null ? this.blend : BlendFunction.TRANSLUCENT;
			pipelineBuilder.withColorTargetState(new ColorTargetState(Optional.ofNullable(effectiveBlend), this.colorFormat, 15));

			// The field is replaced only here, so an exception earlier in this method leaves the
			// previous pipeline in place.
			this.pipeline = pipelineBuilder.build();
		}
	}

}
