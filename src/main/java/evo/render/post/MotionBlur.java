/*
 * Applies a fullscreen motion blur to the main render target after the world is drawn. The blur
 * combines camera-velocity reprojection with an exponentially fading history blend. Each call to
 * render builds this frame's view-projection, times the frame, and writes one uniform block. It
 * then draws into one of two ping-pong textures while sampling the other as history, and copies
 * the result back into the main color texture. All state is static and is overwritten every frame,
 * so calls must stay on the render thread and must not overlap. Any exception disables the effect
 * and frees its GPU resources.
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
import evo.systems.base.modules.impl.render.MotionBlurModule;
import evo.systems.photo.PhotoCapture;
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

public final class MotionBlur {
	private static final String NAMESPACE = "evolution";
	private static final String UNIFORM_BLOCK = "BlurParams";
	private static final String SAMPLER_SOURCE = "SourceTex";
	private static final String SAMPLER_DEPTH = "DepthTex";
	private static final String SAMPLER_HISTORY = "HistoryTex";
	private static final Identifier VERTEX_SHADER = id("core/motionblur/fullscreen");
	private static final Identifier FRAGMENT_SHADER = id("core/motionblur/blur");
	private static final Identifier PIPELINE_ID = id("pipeline/motionblur/blur");
	private static final Supplier<String> UNIFORM_LABEL = () -> "evolution_motionblur_uniforms";
	private static final Supplier<String> PASS_LABEL = () -> "evolution_motionblur";
	private static final Supplier<String>[] TARGET_LABELS = targetLabels();
	private static final String PIPELINE_FAILURE = "motion blur pipeline setup failed";
	private static final String FRAME_FAILURE = "motion blur frame failed";
	/**
	 * The uniform block holds 52 floats (208 bytes): two 4x4 matrices at floats 0 and 16, followed
	 * by five vec4 slots at 32, 36, 40, 44 and 48; the offsets below must match that layout in the
	 * blur shader.
	 */
	private static final int UNIFORM_SIZE = 52 * Float.BYTES;
	private static final int OFFSET_INVERSE_VIEW_PROJECTION = 0 * Float.BYTES;
	private static final int OFFSET_PREVIOUS_VIEW_PROJECTION = 16 * Float.BYTES;
	private static final int OFFSET_CAMERA_DELTA = 32 * Float.BYTES;
	private static final int OFFSET_CONTROLS = 36 * Float.BYTES;
	private static final int OFFSET_SCREEN = 40 * Float.BYTES;
	private static final int OFFSET_DEPTH = 44 * Float.BYTES;
	private static final int OFFSET_HAND_GUARD = 48 * Float.BYTES;
	private static final int FLOAT_SIZE = Float.BYTES;
	/**
	 * The two slots alternate: a frame writes TARGETS[slot] and reads TARGETS[(slot + 1) % 2],
	 * which holds the previous frame's output.
	 */
	private static final int HISTORY_SLOTS = 2;
	private static final GpuFormat TARGET_FORMAT = GpuFormat.RGBA8_UNORM;
	private static final int TARGET_USAGE = 12 | 2;
	private static final int UNIFORM_USAGE = 8 | 128;
	private static final int TEXTURE_DEPTH = 1;
	private static final int TEXTURE_MIP_LEVELS = 1;
	private static final int COPY_MIP_LEVEL = 0;
	private static final int COPY_ORIGIN = 0;
	private static final int FULLSCREEN_VERTEX_COUNT = 3;
	private static final int INSTANCE_COUNT = 1;
	private static final int FIRST_VERTEX = 0;
	private static final int FIRST_INSTANCE = 0;
	private static final float ENABLED = 1.0F;
	private static final float DISABLED = 0.0F;
	private static final float PERCENT_SCALE = 0.01F;
	/**
	 * Used by stable blur as the frame time at which the strength setting applies unscaled.
	 */
	private static final float REFERENCE_FRAME_SECONDS = 1.0F / 60.0F;
	private static final float MAX_HISTORY_SECONDS = 0.06F;
	private static final float MAX_HISTORY_WEIGHT = 0.85F;
	private static final float HYBRID_HISTORY_FACTOR = 0.45F;
	private static final float MAX_VELOCITY_SCALE = 8.0F;
	private static final float HAND_GUARD_NEAR = 1.0F;
	private static final float HAND_GUARD_FAR = 2.0F;
	private static final double MIN_FRAME_SECONDS = 0.001;
	private static final double MAX_FRAME_SECONDS = 0.1;
	private static final double NANOS_PER_SECOND = 1_000_000_000.0;
	private static final double MAX_CAMERA_STEP = 16.0;
	private static final double STATIC_CAMERA_EPSILON = 1.0E-6;
	private static final float WINDOW_DEPTH_LOW = 0.0F;
	private static final float WINDOW_DEPTH_HIGH = 1.0F;
	private static final float CLIP_SCALE_UNIT = 1.0F;
	private static final float CLIP_BIAS_UNIT = 0.0F;
	private static final float CLIP_SCALE_SIGNED = 2.0F;
	private static final float CLIP_BIAS_SIGNED = -1.0F;
	private static final float HOMOGENEOUS_EPSILON = 1.0E-7F;
	/**
	 * These matrices and the probe vector are scratch state shared across methods and rewritten
	 * every frame, so their contents are valid only inside one render call.
	 */
	private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
	private static final Matrix4f PREVIOUS_VIEW_PROJECTION = new Matrix4f();
	private static final Matrix4f INVERSE_VIEW_PROJECTION = new Matrix4f();
	private static final Vector4f DEPTH_PROBE = new Vector4f();
	private static final GpuTexture[] TARGETS = new GpuTexture[HISTORY_SLOTS];
	private static final GpuTextureView[] TARGET_VIEWS = new GpuTextureView[HISTORY_SLOTS];
	private static RenderPipeline pipeline;
	private static GpuBuffer uniformBuffer;
	/**
	 * -1 matches no real size, so the first ensureTargets call always allocates.
	 */
	private static int targetWidth = -INSTANCE_COUNT;
	private static int targetHeight = -INSTANCE_COUNT;
	private static int slot;
	/**
	 * True once a slot holds a blurred frame of the current size; reset by size changes, camera
	 * jumps, invalidate and fail.
	 */
	private static boolean historyValid;
	/**
	 * True when PREVIOUS_VIEW_PROJECTION and the previous camera position describe the last
	 * rendered frame, so velocity reprojection has something to compare against.
	 */
	private static boolean previousViewValid;
	private static double previousCameraX;
	private static double previousCameraY;
	private static double previousCameraZ;
	/**
	 * Zero means there is no previous frame; advanceFrameClock then treats elapsed time as zero.
	 */
	private static long previousFrameNanos;
	/**
	 * Set only by fail and cleared nowhere in this class, so one failure turns the effect off
	 * permanently.
	 */
	private static boolean disabledAfterError;

	private MotionBlur() {
	}

	public static void render(CameraRenderState cameraState, Matrix4fc projectionMatrix) {
		MotionBlurModule module = MotionBlurModule.INSTANCE;
		if (disabledAfterError || !module.isEnabled()) {
			return;
		}
		if (cameraState == null || projectionMatrix == null || !cameraState.initialized || cameraState.viewRotationMatrix == null || cameraState.pos == null) {
			return;
		}
		// Third person is allowed only when the module's option permits it; invalidating keeps
		// stale history and velocity from blending in when first person resumes.
		if (!module.thirdPerson.isEnabled() && !MinecraftAccess.mc.options.getCameraType().isFirstPerson()) {
			invalidate();
			return;
		}
		// No blur is applied while photo capture is armed, and state is dropped so the first frame
		// afterwards starts fresh.
		if (PhotoCapture.getInstance().isArmed()) {
			invalidate();
			return;
		}

		RenderTarget target = MinecraftAccess.mc.gameRenderer.mainRenderTarget();
		if (target.width <= 0 || target.height <= 0 || target.getColorTextureView() == null || target.getDepthTextureView() == null) {
			return;
		}
		// The pipeline and uniform buffer must exist before the targets are sized; either check
		// failing skips the frame without touching state.
		if (!ensurePipeline() || !ensureTargets(target.width, target.height)) {
			return;
		}

		// Only the rotation part of the view is included, so the matrices are camera-relative;
		// camera translation reaches the shader separately as dx, dy, dz.
		VIEW_PROJECTION.set(projectionMatrix).mul(cameraState.viewRotationMatrix);

		Vec3 pos = cameraState.pos;
		// The clock advances even on frames that return early below, so elapsed time always
		// measures from the last render call that got this far.
		float frameSeconds = advanceFrameClock();

		// Velocity needs a previous view-projection, so it is always off on the first frame after
		// invalidate.
		boolean useVelocity = module.usesVelocity() && previousViewValid;

		// On the first frame the previous position is still zero, so the delta equals the absolute
		// position; a camera more than 16 units from the origin takes the jump branch, and
		// velocity is already off then.
		double dx = pos.x - previousCameraX;
		double dy = pos.y - previousCameraY;
		double dz = pos.z - previousCameraZ;
		double distanceSquared = dx * dx + dy * dy + dz * dz;
		// Compared squared: 16 * 16 = 256, so any step longer than 16 units counts as a jump.
		if (distanceSquared > MAX_CAMERA_STEP * MAX_CAMERA_STEP) {
			// Large camera jump (e.g. teleport): drop velocity and history for this frame.
			useVelocity = false;
			historyValid = false;
		}

		boolean usesHistory = module.usesHistory();
		float history = historyValid ? historyWeight(module, frameSeconds) : DISABLED;
		// With neither effect active nothing is drawn, but the frame state is still stored so that
		// velocity has a valid baseline as soon as it turns on.
		if (!useVelocity && !usesHistory) {
			storeFrameState(pos);
			return;
		}
		// In velocity-only mode an unmoved camera would produce no blur, so the pass is skipped;
		// this requires less than 0.001 units of movement and exactly equal matrices.
		if (!usesHistory && isCameraStatic(distanceSquared)) {
			storeFrameState(pos);
			return;
		}

		try {
			CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
			writeUniforms(encoder, module, target, useVelocity, history, (float) dx, (float) dy, (float) dz, frameSeconds);

			int slot = MotionBlur.slot;
			int nextSlot = (slot + 1) % HISTORY_SLOTS;
			// This frame's output goes to slot; nextSlot still holds the previous output and is
			// read as history.
			blur(encoder, target, slot, nextSlot);

			// The blurred texture replaces the main color texture, so later rendering sees the
			// blurred image.
			encoder.copyTextureToTexture(
				TARGETS[slot],
				target.getColorTexture(),
				COPY_MIP_LEVEL,
				COPY_ORIGIN,
				COPY_ORIGIN,
				COPY_ORIGIN,
				COPY_ORIGIN,
				target.width,
				target.height
			);
			// After the swap, the texture just written becomes next frame's history source.
			MotionBlur.slot = nextSlot;
			historyValid = true;
			storeFrameState(pos);
		} catch (Throwable error) {
			fail(FRAME_FAILURE, error);
		}
	}

	public static void release() {
		invalidate();
		// GPU textures may only be closed on the render thread; from other threads only the
		// CPU-side state is reset. The pipeline and uniform buffer are kept in both cases.
		if (RenderSystem.isOnRenderThread()) {
			closeTargets();
		}
	}

	private static void invalidate() {
		historyValid = false;
		previousViewValid = false;
		previousFrameNanos = 0L;
	}

	private static void storeFrameState(Vec3 position) {
		// The copy must happen after VIEW_PROJECTION is built for this frame; the next frame then
		// reprojects against it.
		PREVIOUS_VIEW_PROJECTION.set(VIEW_PROJECTION);
		previousCameraX = position.x;
		previousCameraY = position.y;
		previousCameraZ = position.z;
		previousViewValid = true;
	}

	private static boolean isCameraStatic(double distanceSquared) {
		return distanceSquared < STATIC_CAMERA_EPSILON && PREVIOUS_VIEW_PROJECTION.equals(VIEW_PROJECTION);
	}

	private static float advanceFrameClock() {
		long nanoTime = System.nanoTime();
		// Example: frames 16.7 ms apart give 0.0167 s; the first frame after invalidate gives 0,
		// which the clamp lifts to 0.001 s, and a 250 ms stall is cut to 0.1 s.
		long elapsedNanos = previousFrameNanos == 0L ? 0L : nanoTime - previousFrameNanos;
		previousFrameNanos = nanoTime;
		return (float) Math.clamp(elapsedNanos / NANOS_PER_SECOND, MIN_FRAME_SECONDS, MAX_FRAME_SECONDS);
	}

	private static float velocityScale(MotionBlurModule module, float frameSeconds) {
		// Strength is a percentage: 50 becomes 0.5.
		float scale = module.strength.getCurrent() * PERCENT_SCALE;
		// Example with stable blur: strength 50 at 144 fps (0.00694 s) gives 0.5 * 0.01667 /
		// 0.00694 ≈ 1.2; at the 0.001 s floor it would be 8.33, which the cap lowers to 8.
		if (!module.stableBlur.isEnabled()) {
			return scale;
		}
		// Keep the apparent blur stable across frame rates, capped at MAX_VELOCITY_SCALE.
		return Math.min(scale * (REFERENCE_FRAME_SECONDS / frameSeconds), MAX_VELOCITY_SCALE);
	}

	private static float historyWeight(MotionBlurModule module, float elapsedSeconds) {
		if (!module.usesHistory()) {
			return DISABLED;
		}
		// History alone gets the full 0.06 s window, and combining it with velocity shortens that
		// to 45%; strength 50 gives 0.03 s alone or 0.0135 s combined.
		float decaySeconds = module.strength.getCurrent() * PERCENT_SCALE * MAX_HISTORY_SECONDS * (module.usesVelocity() ? HYBRID_HISTORY_FACTOR : ENABLED);
		if (decaySeconds <= DISABLED) {
			return DISABLED;
		}
		// Example: a 0.03 s decay at 60 fps gives exp(-0.0167 / 0.03) ≈ 0.57; with a 0.06 s decay
		// and a 0.001 s frame the weight is 0.98, which is capped to 0.85 so the current frame
		// always contributes at least 15%.
		return Math.min((float) Math.exp(-elapsedSeconds / decaySeconds), MAX_HISTORY_WEIGHT);
	}

	private static void writeUniforms(
		CommandEncoder encoder,
		MotionBlurModule module,
		RenderTarget target,
		boolean useVelocity,
		float history,
		float dx,
		float dy,
		float dz,
		float frameSeconds
	) {
		// The inverse must be computed first, because farDepthValue below unprojects through
		// INVERSE_VIEW_PROJECTION.
		VIEW_PROJECTION.invert(INVERSE_VIEW_PROJECTION);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// calloc zero-fills the block, so slots that are never written, such as the last two
			// floats of the hand-guard vec4, reach the shader as zero.
			ByteBuffer buffer = stack.calloc(UNIFORM_SIZE);
			INVERSE_VIEW_PROJECTION.get(OFFSET_INVERSE_VIEW_PROJECTION, buffer);
			PREVIOUS_VIEW_PROJECTION.get(OFFSET_PREVIOUS_VIEW_PROJECTION, buffer);
			buffer.putFloat(OFFSET_CAMERA_DELTA, dx);
			buffer.putFloat(OFFSET_CAMERA_DELTA + FLOAT_SIZE, dy);
			buffer.putFloat(OFFSET_CAMERA_DELTA + FLOAT_SIZE * 2, dz);
			buffer.putFloat(OFFSET_CAMERA_DELTA + FLOAT_SIZE * 3, velocityScale(module, frameSeconds));
			buffer.putFloat(OFFSET_CONTROLS, module.samples.getCurrent());
			buffer.putFloat(OFFSET_CONTROLS + FLOAT_SIZE, module.maxLength.getCurrent() * PERCENT_SCALE);
			buffer.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 2, history);
			buffer.putFloat(OFFSET_CONTROLS + FLOAT_SIZE * 3, useVelocity ? ENABLED : DISABLED);
			// Example at 1920x1080: texel sizes 1/1920 and 1/1080, and a longest side of 1920.
			buffer.putFloat(OFFSET_SCREEN, CLIP_SCALE_UNIT / target.width);
			buffer.putFloat(OFFSET_SCREEN + FLOAT_SIZE, CLIP_SCALE_UNIT / target.height);
			buffer.putFloat(OFFSET_SCREEN + FLOAT_SIZE * 2, Math.max(target.width, target.height));
			boolean clipSpaceIsZeroToOne = clipSpaceIsZeroToOne();
			buffer.putFloat(OFFSET_DEPTH, module.depthAware.isEnabled() ? ENABLED : DISABLED);
			// These scale and bias values turn a window depth into NDC depth: identity for a 0..1
			// clip range, and depth * 2 - 1 for a -1..1 range.
			buffer.putFloat(OFFSET_DEPTH + FLOAT_SIZE, clipSpaceIsZeroToOne ? CLIP_SCALE_UNIT : CLIP_SCALE_SIGNED);
			buffer.putFloat(OFFSET_DEPTH + FLOAT_SIZE * 2, clipSpaceIsZeroToOne ? CLIP_BIAS_UNIT : CLIP_BIAS_SIGNED);
			buffer.putFloat(OFFSET_DEPTH + FLOAT_SIZE * 3, farDepthValue(clipSpaceIsZeroToOne));
			boolean hand = module.sharpHand.isEnabled() && IrisHandCompat.shaderPackInUse();
			buffer.putFloat(OFFSET_HAND_GUARD, hand ? ENABLED : DISABLED);
			buffer.putFloat(OFFSET_HAND_GUARD + FLOAT_SIZE, hand ? HAND_GUARD_FAR : DISABLED);
			// The buffer is rewound to zero so the write starts at the block's first byte.
			buffer.position(0);
			encoder.writeToBuffer(uniformBuffer.slice(0L, UNIFORM_SIZE), buffer);
		}
	}

	private static void blur(CommandEncoder encoder, RenderTarget target, int writeIndex, int readIndex) {
		// Rendering into the write slot while sampling the read slot keeps the pass from reading
		// the texture it writes.
		try (RenderPass pass = encoder.createRenderPass(PASS_LABEL, TARGET_VIEWS[writeIndex], Optional.empty())) {
			pass.setPipeline(pipeline);
			RenderSystem.bindDefaultUniforms(pass);
			pass.setUniform(UNIFORM_BLOCK, uniformBuffer);
			pass.bindTexture(SAMPLER_SOURCE, target.getColorTextureView(), linearSampler());
			// Depth is sampled with nearest filtering so that depth values at edges are not
			// blended together.
			pass.bindTexture(SAMPLER_DEPTH, target.getDepthTextureView(), nearestSampler());
			pass.bindTexture(SAMPLER_HISTORY, TARGET_VIEWS[readIndex], linearSampler());
			// Three vertices with no vertex buffer form one fullscreen triangle; the vertex shader
			// produces the positions.
			pass.draw(FULLSCREEN_VERTEX_COUNT, INSTANCE_COUNT, FIRST_VERTEX, FIRST_INSTANCE);
		}
	}

	private static boolean ensurePipeline() {
		try {
			// The pipeline is built once and reused; fail sets it back to null.
			if (pipeline == null) {
				pipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
					.withLocation(PIPELINE_ID)
					.withVertexShader(VERTEX_SHADER)
					.withFragmentShader(FRAGMENT_SHADER)
					.withBindGroupLayout(
						BindGroupLayout.builder()
							.withUniform(UNIFORM_BLOCK, UniformType.UNIFORM_BUFFER)
							.withSampler(SAMPLER_SOURCE)
							.withSampler(SAMPLER_DEPTH)
							.withSampler(SAMPLER_HISTORY)
							.build()
					)
					.withColorTargetState(new ColorTargetState(Optional.empty(), TARGET_FORMAT, 15))
					.withDepthStencilState(Optional.empty())
					.withCull(false)
					.build();
			}
			GpuDevice device = RenderSystem.getDevice();
			// The buffer is recreated if it is missing or has been closed elsewhere.
			if (uniformBuffer == null || uniformBuffer.isClosed()) {
				uniformBuffer = device.createBuffer(UNIFORM_LABEL, UNIFORM_USAGE, (long) UNIFORM_SIZE);
			}
			return true;
		} catch (Throwable error) {
			fail(PIPELINE_FAILURE, error);
			return false;
		}
	}

	private static boolean ensureTargets(int targetWidth, int targetHeight) {
		GpuDevice device = RenderSystem.tryGetDevice();
		if (device == null) {
			return false;
		}
		// The parameters shadow the fields, hence the class-qualified names; matching size and
		// existing textures mean nothing is reallocated.
		if (TARGETS[0] != null && TARGETS[1] != null && MotionBlur.targetWidth == targetWidth && MotionBlur.targetHeight == targetHeight) {
			return true;
		}

		// Old textures are freed before new ones are created, so a resize never holds both pairs
		// at once.
		closeTargets();
		for (int index = 0; index < HISTORY_SLOTS; index++) {
			TARGETS[index] = device.createTexture(
				TARGET_LABELS[index],
				TARGET_USAGE,
				TARGET_FORMAT,
				targetWidth,
				targetHeight,
				TEXTURE_DEPTH,
				TEXTURE_MIP_LEVELS
			);
			TARGET_VIEWS[index] = device.createTextureView(TARGETS[index]);
		}
		MotionBlur.targetWidth = targetWidth;
		MotionBlur.targetHeight = targetHeight;
		// New textures hold no valid image, so the slot restarts at zero and history is disabled
		// until one frame has been written.
		slot = 0;
		historyValid = false;
		return true;
	}

	private static void closeTargets() {
		for (int index = 0; index < HISTORY_SLOTS; index++) {
			if (TARGET_VIEWS[index] != null) {
				TARGET_VIEWS[index].close();
				TARGET_VIEWS[index] = null;
			}
			if (TARGETS[index] != null) {
				TARGETS[index].close();
				TARGETS[index] = null;
			}
		}
		// Resetting to -1 forces ensureTargets to reallocate on its next call.
		targetWidth = -INSTANCE_COUNT;
		targetHeight = -INSTANCE_COUNT;
		slot = 0;
	}

	private static void closeUniformBuffer() {
		if (uniformBuffer != null) {
			uniformBuffer.close();
			uniformBuffer = null;
		}
	}

	private static void fail(String message, Throwable error) {
		// The flag is set before cleanup, so an exception in later steps still leaves the effect
		// off.
		disabledAfterError = true;
		EvoLog.error(LogCategory.SHADER, message, error);
		closeTargets();
		closeUniformBuffer();
		invalidate();
		pipeline = null;
	}

	private static boolean clipSpaceIsZeroToOne() {
		GpuDevice device = RenderSystem.tryGetDevice();
		return device != null && device.getDeviceInfo().isZZeroToOne();
	}

	/**
	 * Picks whichever window depth, 0 or 1, unprojects farther from the camera; this lets the
	 * shader recognise far-plane pixels under both standard and reversed depth.
	 */
	private static float farDepthValue(boolean zeroToOne) {
		return probeDistance(WINDOW_DEPTH_LOW, zeroToOne) > probeDistance(WINDOW_DEPTH_HIGH, zeroToOne)
			? WINDOW_DEPTH_LOW
			: WINDOW_DEPTH_HIGH;
	}

	private static float probeDistance(float depth, boolean zeroToOne) {
		float ndcZ = zeroToOne ? depth * CLIP_SCALE_UNIT + CLIP_BIAS_UNIT : depth * CLIP_SCALE_SIGNED + CLIP_BIAS_SIGNED;
		// The probe sits at the screen center (NDC x = y = 0), and the result is a camera-relative
		// distance because the matrix has no translation.
		DEPTH_PROBE.set(DISABLED, DISABLED, ndcZ, ENABLED).mul(INVERSE_VIEW_PROJECTION);
		// A w near zero means the point lies at infinity, as with an infinite far plane, so it is
		// reported as the largest distance and wins the comparison.
		if (Math.abs(DEPTH_PROBE.w) < HOMOGENEOUS_EPSILON) {
			return Float.MAX_VALUE;
		}
		float invW = CLIP_SCALE_UNIT / DEPTH_PROBE.w;
		float worldX = DEPTH_PROBE.x * invW;
		float worldY = DEPTH_PROBE.y * invW;
		float worldZ = DEPTH_PROBE.z * invW;
		return (float) Math.sqrt(worldX * worldX + worldY * worldY + worldZ * worldZ);
	}

	private static GpuSampler linearSampler() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
	}

	private static GpuSampler nearestSampler() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}

	@SuppressWarnings("unchecked")
	private static Supplier<String>[] targetLabels() {
		// A generic array cannot be created directly, hence the raw array and the unchecked cast.
		Supplier<String>[] suppliers = new Supplier[HISTORY_SLOTS];
		for (int index = 0; index < HISTORY_SLOTS; index++) {
			String label = "evolution_motionblur_target_" + index;
			// Each lambda captures its own label, so slot 0 and slot 1 return different names.
			suppliers[index] = () -> label;
		}
		return suppliers;
	}
}
