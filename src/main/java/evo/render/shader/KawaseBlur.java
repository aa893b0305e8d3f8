/*
 * Shrinks the main game frame with the down program in two passes, first to a half-size target and
 * then to a quarter-size one, and hands out the quarter-size texture for other code to sample.
 * draw runs when the click GUI is open or the interface module asks for blur. It clears the
 * availability flag first, so getTexture returns null on frames where the passes did not finish.
 * captureHalfScene is a separate single pass into its own half-size target. All state is static,
 * so every instance shares the programs, targets and offset, and initShaders must run before
 * either path draws anything.
 */
package evo.render.shader;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.util.WindowAccess;

import org.joml.Matrix4f;

public class KawaseBlur implements WindowAccess {
    public static final Supplier<EvoRenderTarget> CACHE = Suppliers.memoize(() -> new EvoRenderTarget(false).setLinear());
    public static final Supplier<EvoRenderTarget> BUFFER = Suppliers.memoize(() -> new EvoRenderTarget(false).setLinear());

    private static final float BLUR_EPSILON = 0.003f;
    private static final float DEFAULT_KAWASE_OFFSET = 3.0f;
    private static final int HALF_DIVISOR = 2;
    private static final int QUARTER_DIVISOR = 4;
    private static final int QUAD_COLOR = 0xFFFFFFFF;
    private static final float SCENE_DOWNSAMPLE_OFFSET = 1.0f;
    private static KawaseProgram kawaseDownProgram;
    private static KawaseProgram kawaseUpProgram;
    private static TextureTarget halfTarget;
    private static TextureTarget quarterTarget;
    private static TextureTarget sceneHalfTarget;
    /**
     * Offset passed to every pass in draw; it starts at 3 and changes only through setBlurRadius.
     */
    private static float kawaseOffset = DEFAULT_KAWASE_OFFSET;
    /**
     * True only after both passes of the latest draw call returned without throwing.
     */
    private static boolean resultAvailable;

    public void initShaders() {
        kawaseDownProgram = new KawaseProgram(Evolution.id("kawase_down/data"));
        kawaseUpProgram = new KawaseProgram(Evolution.id("kawase_up/data"));
    }

    public void draw() {
        // Cleared before any check, so an early return or an exception leaves the quarter texture
        // marked unavailable for this frame.
        resultAvailable = false;
        if (!isBlurRequested()) {
            return;
        }
        RenderTarget source = mc.gameRenderer.mainRenderTarget();
        // Integer division with a floor of 1, e.g. a 1921x1081 frame gives half 960x540 and
        // quarter 480x270, and a 1-pixel-wide frame still gives width 1.
        int halfWidth  = Math.max(1, source.width  / HALF_DIVISOR);
        int halfHeight = Math.max(1, source.height / HALF_DIVISOR);
        int quarterWidth  = Math.max(1, source.width  / QUARTER_DIVISOR);
        int quarterHeight = Math.max(1, source.height / QUARTER_DIVISOR);
        // The programs stay null until initShaders runs; returning here leaves resultAvailable
        // false.
        if (kawaseDownProgram == null || kawaseUpProgram == null) {
            return;
        }
        GuiBatchRenderer.flush();
        halfTarget = ensureTarget(halfTarget, "evo_blur_half", halfWidth, halfHeight);
        quarterTarget = ensureTarget(quarterTarget, "evo_blur_quarter", quarterWidth, quarterHeight);
        ShapeRenderer.beginGui();
        try {
            // Each pass reads the previous pass's output, so the texel size here comes from the
            // full source and in the next pass from the half dimensions.
            blitPass(kawaseDownProgram, source.getColorTextureView(), halfTarget, source.width, source.height);
            blitPass(kawaseDownProgram, halfTarget.getColorTextureView(), quarterTarget, halfWidth, halfHeight);
            resultAvailable = true;
        } finally {
            // Runs even if a pass throws, so later GUI drawing is not left pointed at a blur
            // target.
            ShaderProgram.clearWorldTarget();
            ShapeRenderer.endGui();
        }
    }

    public GpuTextureView captureHalfScene() {
        // Only the down program is needed here; without it callers get null.
        if (kawaseDownProgram == null) {
            return null;
        }
        RenderTarget source = mc.gameRenderer.mainRenderTarget();
        int halfWidth = Math.max(1, source.width / HALF_DIVISOR);
        int halfHeight = Math.max(1, source.height / HALF_DIVISOR);
        sceneHalfTarget = ensureTarget(sceneHalfTarget, "evo_scene_half", halfWidth, halfHeight);
        ShapeRenderer.beginGui();
        try {
            // Uses a fixed offset of 1 rather than kawaseOffset, and writes to sceneHalfTarget, so
            // it leaves draw's quarter result and resultAvailable untouched.
            blitPass(kawaseDownProgram, source.getColorTextureView(), sceneHalfTarget, source.width, source.height, SCENE_DOWNSAMPLE_OFFSET);
        } finally {
            ShaderProgram.clearWorldTarget();
            ShapeRenderer.endGui();
        }
        // The same view is returned on every call, and its contents are overwritten by the next
        // capture.
        return sceneHalfTarget.getColorTextureView();
    }

    private void blitPass(KawaseProgram program, GpuTextureView sourceView, TextureTarget destination, int sourceWidth, int sourceHeight) {
        blitPass(program, sourceView, destination, sourceWidth, sourceHeight, kawaseOffset);
    }

    private void blitPass(KawaseProgram program, GpuTextureView sourceView, TextureTarget destination, int sourceWidth, int sourceHeight, float passOffset) {
        // The destination is bound before the program and source texture, so the quad below
        // renders into it.
        ShaderProgram.setWorldTarget(destination.getColorTextureView(), null);
        program.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
        ShaderProgram.bindTexture(sourceView, true);
        // Texel size is the reciprocal of the source size, e.g. a 1920-wide source gives about
        // 0.00052.
        program.updateUniforms(passOffset, 1.0f / sourceWidth, 1.0f / sourceHeight);
        drawFullscreenQuad();
        ShaderProgram.clearBoundTexture();
        ShaderProgram.clearWorldTarget();
    }

    private void drawFullscreenQuad() {
        float quadWidth  = mc.getWindow().getGuiScaledWidth();
        float quadHeight = mc.getWindow().getGuiScaledHeight();
        Matrix4f model = new Matrix4f();
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // V is 0 at the bottom edge (y = quadHeight) and 1 at y = 0, so the texture is sampled
        // flipped vertically against GUI coordinates.
        builder.addVertex(model, 0, quadHeight, 0).setUv(0, 0).setColor(QUAD_COLOR);
        builder.addVertex(model, quadWidth, quadHeight, 0).setUv(1, 0).setColor(QUAD_COLOR);
        builder.addVertex(model, quadWidth, 0, 0).setUv(1, 1).setColor(QUAD_COLOR);
        builder.addVertex(model, 0, 0, 0).setUv(0, 1).setColor(QUAD_COLOR);
        EvoRenderTypes.drawCurrent(builder);
    }

    /**
     * Creates a target on first use and afterwards resizes it in place only when the requested
     * size differs, so the caller must store the returned reference.
     */
    private static TextureTarget ensureTarget(TextureTarget target, String name, int width, int height) {
        if (target == null) {
            return new TextureTarget(name, width, height, false, GpuFormat.RGBA8_UNORM);
        }
        if (target.width != width || target.height != height) {
            target.resize(width, height);
        }
        return target;
    }

    private static boolean isBlurRequested() {
        // The click GUI forces blur on whether or not the interface module is enabled.
        if (mc.gui.screen() instanceof ClickGuiScreen) {
            return true;
        }
        InterfaceModule iface = InterfaceModule.INSTANCE;
        // Factors at or below 0.003 count as off, so a factor that is only slightly above zero
        // does not trigger the passes.
        return iface.isEnabled() && iface.getBlurFactor() > BLUR_EPSILON;
    }

    public static boolean isResultAvailable() {
        return resultAvailable && quarterTarget != null;
    }

    public static GpuTextureView getTexture() {
        if (resultAvailable && quarterTarget != null) {
            return quarterTarget.getColorTextureView();
        }
        return null;
    }

    public void setBlurRadius(float v) {
        // Negative values clamp to 0, e.g. -2 becomes 0; the new offset applies from the next draw
        // call.
        kawaseOffset = Math.max(v, 0.0f);
    }
}
