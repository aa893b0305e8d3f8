/*
 * Draws the first-person item silhouettes into a full-size mask, shrinks it into a 320×180 grid
 * that is copied back to the CPU for point picking, and later turns the same mask into an outline
 * over the main target. capture runs first: it sends the outline draw into the mask and, when no
 * readback is pending, issues the grid pass and an asynchronous copy whose callback fills PIXELS.
 * pick reads PIXELS only once a readback has set valid. A generation counter, bumped on resize and
 * release, makes stale readbacks be dropped, and any GPU error latches failed, which stops capture
 * and composite.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.util.time.FrameClock;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/** Captures first-person items into a coarse grid for screen-space editor picking and draws the selection outline. */
public final class ViewModelGridPass {
    private static final int GRID_WIDTH = 320;
    private static final int GRID_HEIGHT = 180;
    private static final int PIXEL_BYTES = 4;
    private static final int UNIFORM_BYTES = 48;
    private static final double HIGHLIGHT_PERIOD_MILLIS = 2_200.0;
    private static final int MAIN_COLOR = 0xFFFF0000;
    private static final int OFF_COLOR = 0xFF00FF00;
    private static final int COVERAGE_THRESHOLD = 100;
    private static final float MIN_ALPHA = 0.001f;
    private static final Vector4f CLEAR = new Vector4f();
    private static final Supplier<String> MASK_LABEL = () -> "evo_viewmodel_mask";
    private static final Supplier<String> PASS_LABEL = () -> "evo_viewmodel_editor";
    private static final Supplier<String> BUFFER_LABEL = () -> "evo_viewmodel_readback";
    private static final String UNIFORM = "EditorParams";
    private static final String SAMPLER = "MaskTex";
    private static final String FAILURE = "ViewModel editor GPU operation failed";
    private static final Runnable READBACK_CALLBACK = ViewModelGridPass::completeReadback;
    /**
     * CPU copy of the grid, 320×180×4 = 230400 bytes, the same size as the readback buffer, so one
     * whole copy fills it exactly.
     */
    private static final byte[] PIXELS =
            new byte[GRID_WIDTH * GRID_HEIGHT * PIXEL_BYTES];

    private static TextureTarget mask;
    private static TextureTarget grid;
    private static TextureTarget horizontal;
    private static TextureTarget distance;
    private static RenderPipeline gridPipeline;
    private static RenderPipeline horizontalPipeline;
    private static RenderPipeline verticalPipeline;
    private static RenderPipeline outlinePipeline;
    private static GpuBuffer uniforms;
    private static GpuBuffer readback;
    /**
     * Set while a copy into readback is pending; only one copy is issued at a time because the
     * buffer and PIXELS are shared.
     */
    private static boolean inFlight;
    private static boolean valid;
    /**
     * Once set, nothing here clears it, so capture and composite stay disabled.
     */
    private static boolean failed;
    /**
     * readbackGeneration records this value when a copy is issued; if the two differ when the copy
     * completes, the data came from a mask of the old size or from before a release and is thrown
     * away.
     */
    private static int generation;
    private static int readbackGeneration;

    private ViewModelGridPass() {}

    /**
     * pick tells the hands apart by comparing the red and green channels these two colors set.
     */
    public static int maskColor(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? MAIN_COLOR : OFF_COLOR;
    }

    public static void capture(FeatureRenderDispatcher.PreparedFrame frame) {
        // The current output overrides are saved first so they can be put back both after the
        // outline draw and in finally if any step throws.
        if (failed || !ViewModelModule.INSTANCE.canEdit()) return;
        var outputColor = RenderSystem.outputColorTextureOverride;
        var outputDepth = RenderSystem.outputDepthTextureOverride;
        try {
            var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            ensureResources(main.width, main.height);
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            // The mask is cleared to zero color and depth 0.0 each frame, so pixels no hand covers
            // read as zero coverage in pick.
            encoder.clearColorAndDepthTextures(
                    mask.getColorTexture(), CLEAR,
                    mask.getDepthTexture(), 0.0);
            RenderSystem.outputColorTextureOverride = mask.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = mask.getDepthTextureView();
            // While the overrides point at the mask, the prepared frame's outline geometry is
            // drawn into the mask instead of the normal output.
            frame.executeOutline();
            RenderSystem.outputColorTextureOverride = outputColor;
            RenderSystem.outputDepthTextureOverride = outputDepth;
            // While an earlier copy is still pending, the new mask is drawn but the grid pass and
            // copy are skipped, so PIXELS keeps the last finished grid.
            if (!inFlight) {
                pass(encoder, gridPipeline, mask.getColorTextureView(), grid.getColorTextureView());
                inFlight = true;
                readbackGeneration = generation;
                try {
                    encoder.copyTextureToBuffer(
                            grid.getColorTexture(), readback, 0L, READBACK_CALLBACK, 0);
                } catch (Throwable copyFailure) {
                    // inFlight is cleared before rethrowing because no callback will run for a
                    // copy that failed to be issued.
                    inFlight = false;
                    throw copyFailure;
                }
            }
        } catch (Throwable failure) {
            failed = true;
            EvoLog.error(LogCategory.SHADER, FAILURE, failure);
        } finally {
            RenderSystem.outputColorTextureOverride = outputColor;
            RenderSystem.outputDepthTextureOverride = outputDepth;
        }
    }

    /** Returns the hand whose silhouette covers the given point, or null if none does. */
    public static InteractionHand pick(double x, double y, int width, int height) {
        // Points outside [0, width) × [0, height), or any point before the first readback has
        // completed, report no hand.
        if (!valid || width <= 0 || height <= 0 || x < 0 || y < 0 || x >= width || y >= height) return null;
        int gridX = Math.min(GRID_WIDTH - 1, (int) (x / width * GRID_WIDTH));
        int gridY = Math.min(GRID_HEIGHT - 1, (int) (y / height * GRID_HEIGHT));
        // The grid row is mirrored so that screen row 0 reads the last stored row. For example,
        // x=960, y=0 on a 1920×1080 screen gives gridX=160, gridY=0 and offset ((179·320)+160)·4 =
        // 229760.
        int offset = ((GRID_HEIGHT - 1 - gridY) * GRID_WIDTH + gridX) * PIXEL_BYTES;
        int red = Byte.toUnsignedInt(PIXELS[offset]);
        int green = Byte.toUnsignedInt(PIXELS[offset + 1]);
        // A cell counts as covered only when its stronger color channel and its alpha are both at
        // least 100; otherwise the point is empty.
        if (Math.max(red, green) < COVERAGE_THRESHOLD || Byte.toUnsignedInt(PIXELS[offset + 3]) < COVERAGE_THRESHOLD)
            return null;
        return red > green ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static void composite() {
        var module = ViewModelModule.INSTANCE;
        float outlineAlpha = module.outlineAlpha();
        // mask is null until capture has created the resources, so composite does nothing before
        // the first capture.
        if (failed || mask == null || !module.canEdit()
                || outlineAlpha <= MIN_ALPHA || module.selectedMask() == 0) return;
        try {
            var minecraft = Minecraft.getInstance();
            var encoder = RenderSystem.getDevice().createCommandEncoder();
            try (var stack = MemoryStack.stackPush()) {
                // calloc zeroes the block, so bytes 28–31 and any value not written below stay 0.
                var data = stack.calloc(UNIFORM_BYTES);
                data.putFloat(0, 1f / horizontal.width)
                    .putFloat(4, 1f / horizontal.height)
                    .putFloat(8, module.selectedMask())
                    .putFloat(12, outlineAlpha)
                    .putFloat(16, (float) minecraft.getWindow().getGuiScaledHeight() / horizontal.height)
                    .putFloat(20, (float) ((FrameClock.elapsedMillis() % HIGHLIGHT_PERIOD_MILLIS) / HIGHLIGHT_PERIOD_MILLIS))
                    .putFloat(24, module.highlightMotion.isEnabled() ? 1f : 0f)
                    .putFloat(32, module.selectedPivotX())
                    .putFloat(36, module.selectedPivotY())
                    .putFloat(40, (float) minecraft.getWindow().getGuiScaledWidth()
                        / minecraft.getWindow().getGuiScaledHeight());
                encoder.writeToBuffer(uniforms.slice(), data);
            }
            // The mask is processed first horizontally into one half-size target and then
            // vertically into another, and the outline pass blends the result onto the main color
            // target.
            pass(encoder, horizontalPipeline, mask.getColorTextureView(), horizontal.getColorTextureView());
            pass(encoder, verticalPipeline, horizontal.getColorTextureView(), distance.getColorTextureView());
            pass(encoder, outlinePipeline, distance.getColorTextureView(),
                    minecraft.gameRenderer.mainRenderTarget().getColorTextureView());
        } catch (Throwable failure) {
            failed = true;
            EvoLog.error(LogCategory.SHADER, FAILURE, failure);
        }
    }

    /**
     * Runs one render pass that reads source through the EditorParams buffer and MaskTex sampler
     * and writes output, drawing three vertices with no vertex buffer set here.
     */
    private static void pass(CommandEncoder encoder, RenderPipeline pipeline,
                             GpuTextureView source, GpuTextureView output) {
        try (RenderPass pass = encoder.createRenderPass(
                PASS_LABEL,
                output,
                Optional.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform(UNIFORM, uniforms);
            // Only the outline pass, which reads the half-size distance texture into the full-size
            // main target, samples with linear filtering; the others sample nearest.
            pass.bindTexture(SAMPLER, source, RenderSystem.getSamplerCache().getClampToEdge(
                    pipeline == outlinePipeline ? FilterMode.LINEAR : FilterMode.NEAREST));
            pass.draw(3, 1, 0, 0);
        }
    }

    /**
     * Creates anything still missing and resizes the screen-sized targets when the main target
     * size changes; the grid and both buffers do not depend on screen size.
     */
    private static void ensureResources(int width, int height) {
        if (gridPipeline == null) {
            gridPipeline = pipeline("grid", false);
            horizontalPipeline = pipeline("horizontal", false);
            verticalPipeline = pipeline("vertical", false);
            outlinePipeline = pipeline("outline", true);
        }
        if (uniforms == null) {
            // usage flags 136
            uniforms = RenderSystem.getDevice().createBuffer(
                    PASS_LABEL, 136, UNIFORM_BYTES);
        }
        if (readback == null) {
            // usage flags 9
            readback = RenderSystem.getDevice().createBuffer(
                    BUFFER_LABEL,
                    9,
                    PIXELS.length);
        }
        if (grid == null) {
            grid = new TextureTarget("evo_viewmodel_grid", GRID_WIDTH, GRID_HEIGHT,
                    false, GpuFormat.RGBA8_UNORM);
        }
        if (mask == null) {
            mask = new TextureTarget("evo_viewmodel_mask", width, height,
                    true, GpuFormat.RGBA8_UNORM);
            // The intermediate targets are half size, at least 1: 1920×1080 gives 960×540, and a
            // width of 1 gives 1.
            horizontal = new TextureTarget("evo_viewmodel_horizontal", Math.max(1, width / 2),
                    Math.max(1, height / 2), false, GpuFormat.RGBA16_FLOAT);
            distance = new TextureTarget("evo_viewmodel_distance", Math.max(1, width / 2),
                    Math.max(1, height / 2), false, GpuFormat.RGBA16_FLOAT);
        } else if (mask.width != width || mask.height != height) {
            // After a resize the old grid no longer matches the screen, so picking stops until a
            // fresh readback arrives, and the generation bump rejects any copy already in flight.
            valid = false;
            generation++;
            mask.resize(width, height);
            horizontal.resize(Math.max(1, width / 2), Math.max(1, height / 2));
            distance.resize(Math.max(1, width / 2), Math.max(1, height / 2));
        }
    }

    private static RenderPipeline pipeline(String name, boolean blend) {
        // The horizontal and vertical passes write RGBA16_FLOAT to match their half-size targets;
        // grid and outline write RGBA8_UNORM.
        var output = switch (name) {
            case "horizontal", "vertical" -> GpuFormat.RGBA16_FLOAT;
            default -> GpuFormat.RGBA8_UNORM;
        };
        return RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
                .withLocation(id("pipeline/viewmodel/" + name))
                .withVertexShader(id("core/replay/fullscreen"))
                .withFragmentShader(id("core/viewmodel/" + name))
                .withBindGroupLayout(BindGroupLayout.builder()
                        .withUniform(UNIFORM, UniformType.UNIFORM_BUFFER)
                        .withSampler(SAMPLER)
                        .build())
                .withColorTargetState(new ColorTargetState(
                        blend ? Optional.of(BlendFunction.TRANSLUCENT) : Optional.empty(),
                        output,
                        15))
                .withDepthStencilState(Optional.empty())
                .withCull(false)
                .build();
    }

    private static void completeReadback() {
        try (var view = readback.map(true, false)) {
            // Pixels are accepted only if no resize or release happened since the copy was issued
            // and editing is still allowed.
            if (readbackGeneration == generation && ViewModelModule.INSTANCE.canEdit()) {
                view.data().get(0, PIXELS);
                valid = true;
            }
        } catch (Throwable failure) {
            failed = true;
            valid = false;
            EvoLog.error(LogCategory.SHADER, FAILURE, failure);
        } finally {
            inFlight = false;
            // If editing was turned off meanwhile, the buffer that release left open for this copy
            // is closed here.
            if (!ViewModelModule.INSTANCE.canEdit()) {
                closeReadback();
            }
        }
    }

    /** Releases the GPU resources on the render thread, keeping the readback buffer while a copy is in flight. */
    public static void release() {
        // The GPU objects are destroyed only on the render thread; calls from other threads
        // re-queue themselves there and return.
        if (!RenderSystem.isOnRenderThread()) {
            Minecraft.getInstance().execute(ViewModelGridPass::release);
            return;
        }
        valid = false;
        // Bumping the generation makes a copy that finishes after this point leave PIXELS and
        // valid untouched.
        generation++;
        if (mask != null) {
            mask.destroyBuffers();
            mask = null;
            horizontal.destroyBuffers();
            horizontal = null;
            distance.destroyBuffers();
            distance = null;
        }
        if (grid != null) {
            grid.destroyBuffers();
            grid = null;
        }
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        if (!inFlight) {
            closeReadback();
        }
    }

    private static void closeReadback() {
        if (readback != null) {
            readback.close();
            readback = null;
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("evolution", path);
    }
}
