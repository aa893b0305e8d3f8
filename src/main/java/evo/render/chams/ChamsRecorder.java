/*
 * Lets a chams mask reuse the entity vertices that the normal model render already wrote into the
 * staged vertex buffer. beginFrame decides whether reuse is on. tryExpect queues an entry per
 * model and chains it onto the entity's render state. captureFrameContext stores the staged buffer
 * and lightmap. beginModelRender and endModelRender bracket each vanilla model render and measure
 * the vertex range it appended. drawRecorded sorts the entries back to front and issues indexed
 * draws into the mask targets. endFrame clears everything. Every unexpected condition calls
 * latchFallback, which turns reuse off for the next 600 frames. All state is static and assumes
 * these calls come in this order within one frame.
 */
package evo.render.chams;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.mixin.BufferBuilderAccessor;
import evo.mixin.StagedVertexBufferAccessor;
import evo.mixin.StagedVertexBufferDrawAccessor;
import evo.access.ChamsEntityState;
import evo.util.MinecraftAccess;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.ints.IntComparator;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.TranslucentSubmit;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ChamsRecorder implements MinecraftAccess {
	/**
	 * Capacity of the parallel entry arrays below. A frame that asks for more latches the
	 * fallback.
	 */
	private static final int MAX_ENTRIES = 2048;
	private static final int NO_ENTRY = -1;
	private static final long FALLBACK_LATCH_FRAMES = 600L;
	private static final int QUAD_VERTICES = 4;
	private static final int QUAD_INDICES = 6;
	private static final int SHORT_SHIFT = 16;
	private static final int SHORT_MASK = 0xFFFF;
	private static final int BYTE_MASK = 0xFF;
	private static final float COLOR_COMPONENT_SCALE = 255.0f;
	/**
	 * Anchor halves are fixed point with 6 fractional bits, so a raw 128 unpacks to 2.0.
	 */
	private static final float ANCHOR_UNPACK_SCALE = 64.0f;
	private static final float MIN_GRADIENT_SPAN = 0.05f;
	private static final float FULL_BRIGHT_FLAG = 1.0f;
	private static final float NORMAL_LIGHT_FLAG = 0.0f;
	private static final String DYNAMIC_TRANSFORMS_NAME = "DynamicTransforms";
	private static final String SAMPLER_TEXTURE = "Sampler0";
	private static final String SAMPLER_LIGHTMAP = "Sampler2";
	private static final Supplier<String> PASS_LABEL = () -> "evolution_chams_mask_reuse";
	private static final Matrix4f IDENTITY_TEXTURE_MATRIX = new Matrix4f();

	/**
	 * Parallel arrays indexed by entry number. entryDraws stays null until endModelRender has
	 * measured that entry's vertices, and drawRecorded skips null slots.
	 */
	private static final Model<?>[] entryModels = new Model<?>[MAX_ENTRIES];
	private static final Identifier[] entryTextures = new Identifier[MAX_ENTRIES];
	private static final int[] entryColors = new int[MAX_ENTRIES];
	private static final int[] entryAnchors = new int[MAX_ENTRIES];
	private static final boolean[] entryFullBright = new boolean[MAX_ENTRIES];
	/**
	 * Next entry of the same entity, or NO_ENTRY at the chain end.
	 */
	private static final int[] entryNext = new int[MAX_ENTRIES];
	private static final StagedVertexBuffer.Draw[] entryDraws = new StagedVertexBuffer.Draw[MAX_ENTRIES];
	private static final int[] entryFirstVertex = new int[MAX_ENTRIES];
	private static final int[] entryVertexCount = new int[MAX_ENTRIES];
	/**
	 * Created lazily and kept across frames, so drawRecorded allocates no vectors in steady state.
	 */
	private static final Vector4f[] entryColorModulators = new Vector4f[MAX_ENTRIES];
	private static final Vector3f[] entryModelOffsets = new Vector3f[MAX_ENTRIES];
	private static final float[] entryDistances = new float[MAX_ENTRIES];
	/**
	 * Permutation of entry indices that drawRecorded sorts by distance.
	 */
	private static final int[] drawOrder = new int[MAX_ENTRIES];
	// Farthest entries first.
	private static final IntComparator BACK_TO_FRONT = (left, right) -> Float.compare(entryDistances[right], entryDistances[left]);
	private static final Matrix4f frameModelView = new Matrix4f();

	private static int entryCount;
	private static int preparedCount;
	private static boolean reuseFrame;
	private static boolean frameGradient;
	private static boolean frameModelViewCaptured;
	private static long frameId;
	/**
	 * First frame on which reuse may switch on again after a fallback.
	 */
	private static long fallbackUntilFrame;

	private static StagedVertexBuffer frameStagedBuffer;
	private static GpuTextureView frameLightmap;

	/**
	 * Set by beginModelRender and consumed by endModelRender. NO_ENTRY makes endModelRender a
	 * no-op.
	 */
	private static int pendingEntry = NO_ENTRY;
	private static StagedVertexBuffer.Draw pendingDraw;
	private static BufferBuilder pendingBuilder;
	private static int pendingVerticesBefore;
	private static int pendingDrawBase;

	/**
	 * One-slot cache of the last RenderType checked, because consecutive entries usually share a
	 * layer.
	 */
	private static RenderType lastEligibilityLayer;
	private static boolean lastEligibilityResult;

	private ChamsRecorder() {
	}

	public static void beginFrame(long frameId, boolean enabled, boolean frameGradient) {
		clearEntries();
		ChamsRecorder.frameId = frameId;
		ChamsRecorder.frameGradient = frameGradient;
		ChamsRecorder.frameModelViewCaptured = false;
		// A latch made in frame 100 sets fallbackUntilFrame to 700, so frames 101 to 699 start
		// with reuse off. The latch does not clear reuseFrame, so the rest of frame 100 still
		// runs.
		reuseFrame = enabled && frameId >= fallbackUntilFrame;
	}

	public static void endFrame() {
		clearEntries();
		reuseFrame = false;
	}

	private static void clearEntries() {
		// Only reference slots are nulled. Primitive slots keep stale values until tryExpect
		// overwrites them.
		for (int i = 0; i < entryCount; i++) {
			entryModels[i] = null;
			entryTextures[i] = null;
			entryDraws[i] = null;
		}

		entryCount = 0;
		preparedCount = 0;
		pendingEntry = NO_ENTRY;
		pendingDraw = null;
		pendingBuilder = null;
		frameStagedBuffer = null;
		frameLightmap = null;
		lastEligibilityLayer = null;
		lastEligibilityResult = false;
	}

	/**
	 * Returns true when an entry was queued. It returns false when reuse is off or no texture is
	 * given, and it also latches the fallback for an ineligible layer or a full table.
	 */
	public static boolean tryExpect(LivingEntityRenderState state, Model<?> model, Matrix4fc modelPose, RenderType type, Identifier identifier, int color, int anchor, boolean fullBright) {
		if (!reuseFrame || identifier == null) {
			return false;
		}

		if (!isLayerEligible(type)) {
			latchFallback(1);
			return false;
		}

		if (entryCount >= MAX_ENTRIES) {
			latchFallback(2);
			return false;
		}

		int index = entryCount++;
		entryModels[index] = model;
		entryTextures[index] = identifier;
		entryColors[index] = color;
		entryAnchors[index] = anchor;
		entryFullBright[index] = fullBright;
		// Squared camera distance, used only to sort entries back to front.
		entryDistances[index] = TranslucentSubmit.computeDistanceToCameraSq(modelPose);
		entryNext[index] = NO_ENTRY;
		entryDraws[index] = null;

		// Entries of one entity form a linked chain, tracked on its render state.
		ChamsEntityState chamsState = (ChamsEntityState) state;
		// A render state still carrying a chain from an earlier frame starts a new chain whose
		// head and tail are this entry. Otherwise the entry is appended at the tail.
		if (chamsState.evo$getReuseChainFrame() == frameId) {
			entryNext[chamsState.evo$getReuseChainTail()] = index;
			chamsState.evo$setReuseChainTail(index);
		} else {
			chamsState.evo$setReuseChain(frameId, index, index);
		}
		return true;
	}

	private static boolean isLayerEligible(RenderType layer) {
		if (layer == lastEligibilityLayer) {
			return lastEligibilityResult;
		}

		// drawRecorded assumes entity-format quads in submit order with sequential quad indices,
		// so outline layers and upload-sorted layers are rejected.
		boolean result = !layer.isOutline()
			&& !layer.sortOnUpload()
			&& layer.format() == DefaultVertexFormat.ENTITY
			&& layer.primitiveTopology() == PrimitiveTopology.QUADS;
		lastEligibilityLayer = layer;
		lastEligibilityResult = result;
		return result;
	}

	private static void latchFallback(int reason) {
		// Measured from the current frame, so each new latch restarts the 600-frame window.
		fallbackUntilFrame = frameId + FALLBACK_LATCH_FRAMES;
	}

	public static void captureFrameContext(StagedVertexBuffer stagedBuffer, GpuTextureView lightmap) {
		// The context is kept only when reuse is on, entries exist and a level render is in
		// progress. Otherwise drawRecorded finds null and returns.
		if (reuseFrame && entryCount > 0 && ChamsRenderer.isLevelRender()) {
			frameStagedBuffer = stagedBuffer;
			frameLightmap = lightmap;
		}
	}

	public static void beginModelRender(ModelFeatureRenderer.Submit<?> submit) {
		// Cleared first so that any early return leaves the paired endModelRender with nothing to
		// do.
		pendingEntry = NO_ENTRY;
		StagedVertexBuffer stagedBuffer = frameStagedBuffer;
		if (!reuseFrame || entryCount == 0 || stagedBuffer == null || submit.sheetedDecalPose() != null || submit.renderType().isOutline()) {
			return;
		}

		if (!(submit.state() instanceof LivingEntityRenderState state)) {
			return;
		}

		ChamsEntityState chamsState = (ChamsEntityState) state;
		if (chamsState.evo$getReuseChainFrame() != frameId) {
			return;
		}

		Model<?> model = submit.model();
		int entry = chamsState.evo$getReuseChainHead();
		// Takes the first entry in the chain with this exact model instance that has no vertices
		// yet. Two submits of the same model for one entity therefore fill successive entries in
		// chain order.
		while (entry != NO_ENTRY && (entryModels[entry] != model || entryDraws[entry] != null)) {
			entry = entryNext[entry];
		}
		if (entry == NO_ENTRY) {
			return;
		}

		StagedVertexBufferAccessor accessor = (StagedVertexBufferAccessor) stagedBuffer;
		// This model's vertices are expected to land in the buffer's current draw and builder.
		StagedVertexBuffer.Draw draw = accessor.evo$getLastBuildingDraw();
		BufferBuilder builder = accessor.evo$getLastVertexBuilder();
		if (draw == null || builder == null) {
			latchFallback(3);
			return;
		}

		StagedVertexBufferDrawAccessor drawAccessor = (StagedVertexBufferDrawAccessor) draw;
		// Quad sorting would reorder vertices, and a different topology or format would break the
		// quad index arithmetic in drawRecorded.
		if (drawAccessor.evo$getPrimitiveTopology() != PrimitiveTopology.QUADS
			|| drawAccessor.evo$getFormat() != DefaultVertexFormat.ENTITY
			|| drawAccessor.evo$getQuadSorting() != null) {
			latchFallback(4);
			return;
		}

		if (!frameModelViewCaptured) {
			// Copied once per frame at the first reusable model. Every reuse draw then uses this
			// one matrix.
			frameModelView.set(RenderSystem.getModelViewMatrixCopy());
			frameModelViewCaptured = true;
		}

		pendingEntry = entry;
		pendingDraw = draw;
		pendingBuilder = builder;
		// Snapshots taken before the vanilla render, which endModelRender subtracts to find the
		// appended range.
		pendingVerticesBefore = ((BufferBuilderAccessor) builder).evo$getVertices();
		pendingDrawBase = drawAccessor.evo$getVertexCount();
	}

	public static void endModelRender() {
		int entry = pendingEntry;
		if (entry == NO_ENTRY) {
			return;
		}
		pendingEntry = NO_ENTRY;

		StagedVertexBuffer.Draw draw = pendingDraw;
		BufferBuilder builder = pendingBuilder;
		pendingDraw = null;
		pendingBuilder = null;

		StagedVertexBufferAccessor accessor = (StagedVertexBufferAccessor) frameStagedBuffer;
		// If the draw or builder changed during the render, the vertices may sit in another draw,
		// so the range cannot be trusted.
		if (accessor == null || accessor.evo$getLastBuildingDraw() != draw || accessor.evo$getLastVertexBuilder() != builder) {
			latchFallback(5);
			return;
		}

		int vertices = ((BufferBuilderAccessor) builder).evo$getVertices() - pendingVerticesBefore;
		// Only whole quads are accepted. 48 vertices pass, while 0 or 50 latch the fallback.
		if (vertices <= 0 || vertices % QUAD_VERTICES != 0) {
			latchFallback(6);
			return;
		}

		entryDraws[entry] = draw;
		// Draw base plus the builder's earlier vertices. A base of 400 and 96 earlier vertices
		// give a first vertex of 496.
		entryFirstVertex[entry] = pendingDrawBase + pendingVerticesBefore;
		entryVertexCount[entry] = vertices;
		preparedCount++;
	}

	public static void drawRecorded() {
		if (!reuseFrame || entryCount == 0) {
			return;
		}

		StagedVertexBuffer stagedBuffer = frameStagedBuffer;
		GpuTextureView lightmap = frameLightmap;
		if (stagedBuffer == null || lightmap == null || !ChamsRenderer.isMaskDrawReady()) {
			return;
		}
		// A null current vertex buffer means there is nothing uploaded to draw from.
		if (((StagedVertexBufferAccessor) stagedBuffer).evo$getCurrentVertexBuffer() == null) {
			latchFallback(7);
			return;
		}
		// Some expected models were never measured. The fallback is latched for later frames, but
		// the prepared entries are still drawn now.
		if (preparedCount < entryCount) {
			latchFallback(8);
		}
		if (preparedCount == 0) {
			return;
		}

		for (int i = 0; i < entryCount; i++) {
			drawOrder[i] = i;
		}
		// Farthest entries first, so nearer masks draw last.
		IntArrays.unstableSort(drawOrder, 0, entryCount, BACK_TO_FRONT);

		int maxIndices = 0;
		for (int i = 0; i < entryCount; i++) {
			if (entryDraws[i] != null) {
				// The index buffer must reach the highest index used. First vertex 496 is quad
				// 124, so the entry starts at index 744, and 48 vertices add 72 indices, giving
				// 816.
				maxIndices = Math.max(maxIndices, entryFirstVertex[i] / QUAD_VERTICES * QUAD_INDICES + entryVertexCount[i] / QUAD_VERTICES * QUAD_INDICES);
			}
		}

		RenderSystem.AutoStorageIndexBuffer shapeIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		GpuBuffer indexBuffer = shapeIndices.getBuffer(maxIndices);
		DynamicUniforms dynamicUniforms = RenderSystem.getDynamicUniforms();
		GpuSampler lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

		// No clear values are passed, so the pass draws over the mask's existing color and depth
		// contents.
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(PASS_LABEL, ChamsRenderer.maskColorView(), Optional.empty(), ChamsRenderer.maskDepthView(), OptionalDouble.empty())) {
			pass.setPipeline(ChamsRenderer.reuseMaskPipeline(frameGradient));
			RenderSystem.bindDefaultUniforms(pass);
			pass.bindTexture(SAMPLER_LIGHTMAP, lightmap, lightmapSampler);
			pass.setIndexBuffer(indexBuffer, shapeIndices.type());

			// Texture and vertex buffer are rebound only when they differ from the previous entry
			// in sorted order.
			Identifier boundTexture = null;
			StagedVertexBuffer.Draw boundDraw = null;
			int baseVertex = 0;
			for (int i = 0; i < entryCount; i++) {
				int entry = drawOrder[i];
				if (entryDraws[entry] == null) {
					continue;
				}

				Identifier texture = entryTextures[entry];
				if (texture != boundTexture) {
					AbstractTexture abstractTexture = mc.getTextureManager().getTexture(texture);
					pass.bindTexture(SAMPLER_TEXTURE, abstractTexture.getTextureView(), abstractTexture.getSampler());
					boundTexture = texture;
				}

				StagedVertexBuffer.Draw draw = entryDraws[entry];
				if (draw != boundDraw) {
					StagedVertexBuffer.ExecuteInfo info = stagedBuffer.getExecuteInfo(draw);
					// Without execute info the entry is skipped, and boundDraw is reset so the
					// next entry asks again.
					if (info == null) {
						latchFallback(9);
						boundDraw = null;
						continue;
					}
					pass.setVertexBuffer(0, info.vertexBuffer().slice());
					baseVertex = info.baseVertex();
					boundDraw = draw;
				}

				int color = entryColors[entry];
				Vector4f colorModulator = colorModulatorAt(entry);
				// ARGB unpacked into 0..1 components. 0x80FF0000 gives r 1, g 0, b 0 and a
				// 128/255.
				colorModulator.set((color >>> 16 & BYTE_MASK) / COLOR_COMPONENT_SCALE, (color >>> 8 & BYTE_MASK) / COLOR_COMPONENT_SCALE, (color & BYTE_MASK) / COLOR_COMPONENT_SCALE, (color >>> 24 & BYTE_MASK) / COLOR_COMPONENT_SCALE);
				// The anchor packs two signed 16-bit fixed-point values.
				int anchor = entryAnchors[entry];
				// Low half is X and high half is Y, each read as signed. 0xFFC0 gives -1.0 and
				// 0x0040 gives 1.0. Y is raised to at least 0.05.
				float anchorX = (short) (anchor & SHORT_MASK) / ANCHOR_UNPACK_SCALE;
				float anchorY = Math.max((short) (anchor >>> SHORT_SHIFT) / ANCHOR_UNPACK_SCALE, MIN_GRADIENT_SPAN);
				Vector3f modelOffset = modelOffsetAt(entry);
				// The modelOffset slot carries the anchor in x and y and the full-bright flag in
				// z.
				modelOffset.set(anchorX, anchorY, entryFullBright[entry] ? FULL_BRIGHT_FLAG : NORMAL_LIGHT_FLAG);
				pass.setUniform(DYNAMIC_TRANSFORMS_NAME, dynamicUniforms.writeTransform(frameModelView, colorModulator, modelOffset, IDENTITY_TEXTURE_MATRIX));
				// Converts the vertex range to quad indices. 48 vertices from 496 draw 72 indices
				// starting at 744, offset by the staged draw's base vertex.
				pass.drawIndexed(entryVertexCount[entry] / QUAD_VERTICES * QUAD_INDICES, 1, entryFirstVertex[entry] / QUAD_VERTICES * QUAD_INDICES, baseVertex, 0);
			}
		}
	}

	private static Vector4f colorModulatorAt(int entry) {
		// Reuses the vector stored for this slot. It is overwritten for every draw before
		// writeTransform reads it.
		Vector4f modulator = entryColorModulators[entry];
		if (modulator == null) {
			modulator = new Vector4f();
			entryColorModulators[entry] = modulator;
		}
		return modulator;
	}

	private static Vector3f modelOffsetAt(int entry) {
		Vector3f offset = entryModelOffsets[entry];
		if (offset == null) {
			offset = new Vector3f();
			entryModelOffsets[entry] = offset;
		}
		return offset;
	}
}
