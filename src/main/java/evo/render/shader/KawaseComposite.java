/*
 * Captures GUI drawing into a half-screen texture, runs it through two down passes (to quarter,
 * then eighth size) and two up passes (back to quarter, then half size), and draws the result over
 * the current target with additive blending and a given alpha. beginCapture and
 * endCaptureAndComposite must be called as a pair. Between them, everything rendered through the
 * world-target mechanism lands in the cleared source texture. The capturing flag makes a lone end
 * call do nothing. Each instance owns its own programs and five targets, named by its label.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.util.WindowAccess;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

public final class KawaseComposite implements WindowAccess {
    private static final int SOURCE_DIVISOR  = 2;
    private static final int QUARTER_DIVISOR = 4;
    private static final int EIGHTH_DIVISOR  = 8;
    private static final Vector4fc CLEAR_COLOR   = new Vector4f(0f, 0f, 0f, 0f);
    private static final float PASSTHROUGH_SIZE  = 8192.0f;
    private static final float ALPHA_SCALE       = 255.0f;
    private static final int   ALPHA_SHIFT       = 24;
    private static final int   WHITE_RGB         = 0xFFFFFF;
    /**
     * Prefix for every target name this instance creates.
     */
    private final String label;
    /**
     * One identity matrix reused by every quad instead of allocating one per draw.
     */
    private final Matrix4f identity = new Matrix4f();
    private KawaseProgram downProgram;
    private KawaseProgram upProgram;
    private ShaderProgram compositeProgram;
    private TextureTarget source;
    private TextureTarget quarter;
    private TextureTarget eighth;
    private TextureTarget quarterUp;
    private TextureTarget result;
    /**
     * Set by beginCapture and cleared at the start of endCaptureAndComposite, so each capture is
     * composited at most once.
     */
    private boolean capturing;

    public KawaseComposite(String label) {
        this.label = label;
    }

    public void beginCapture() {
        // downProgram doubles as the marker that all three programs exist, so they are built once
        // per instance on the first capture.
        if (downProgram == null) {
            downProgram      = new KawaseProgram(Evolution.id("kawase_down/data"));
            upProgram        = new KawaseProgram(Evolution.id("kawase_up/data"));
            compositeProgram = new ShaderProgram(Evolution.id("texture/data"),
                    DefaultVertexFormat.POSITION_TEX_COLOR, BlendFunction.ADDITIVE, false);
        }
        RenderTarget screen = mc.gameRenderer.mainRenderTarget();
        // For a 1920x1080 screen: source and result are 960x540, quarter and quarterUp 480x270,
        // and eighth 240x135, each with a floor of 1.
        int sourceW = Math.max(1, screen.width  / SOURCE_DIVISOR);
        int sourceH = Math.max(1, screen.height / SOURCE_DIVISOR);
        source    = ensure(source,    "_source",    sourceW, sourceH);
        quarter   = ensure(quarter,   "_quarter",   Math.max(1, screen.width / QUARTER_DIVISOR), Math.max(1, screen.height / QUARTER_DIVISOR));
        eighth    = ensure(eighth,    "_eighth",    Math.max(1, screen.width / EIGHTH_DIVISOR),  Math.max(1, screen.height / EIGHTH_DIVISOR));
        quarterUp = ensure(quarterUp, "_quarter_up", quarter.width, quarter.height);
        result    = ensure(result,    "_result",    sourceW, sourceH);
        GuiBatchRenderer.flush();
        // Cleared to transparent black, so anything not drawn during the capture adds nothing when
        // composited additively.
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(source.getColorTexture(), CLEAR_COLOR);
        // Set last, after the flush, so only drawing issued after beginCapture goes into source.
        ShaderProgram.setWorldTarget(source.getColorTextureView(), null);
        capturing = true;
    }

    public void endCaptureAndComposite(float radius, float alpha) {
        if (!capturing) {
            return;
        }
        capturing = false;
        // Flushed while source is still the world target, before the target is released below.
        GuiBatchRenderer.flush();
        ShaderProgram.clearWorldTarget();
        ShapeRenderer.beginGui();
        try {
            blit(downProgram, source.getColorTextureView(),   quarter,   source.width,   source.height,   radius);
            blit(downProgram, quarter.getColorTextureView(),  eighth,    quarter.width,  quarter.height,  radius);
            // The up passes retrace the same sizes in reverse, with each texel size taken from the
            // texture being read.
            blit(upProgram,   eighth.getColorTextureView(),   quarterUp, eighth.width,   eighth.height,   radius);
            blit(upProgram,   quarterUp.getColorTextureView(), result,   quarterUp.width, quarterUp.height, radius);
        } finally {
            ShaderProgram.clearWorldTarget();
            ShapeRenderer.endGui();
        }
        // Drawn after the try block, once the world target has been cleared, so this quad goes to
        // whatever target was active outside the capture.
        compositeProgram.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
        compositeProgram.setSize(PASSTHROUGH_SIZE, PASSTHROUGH_SIZE);
        compositeProgram.setRadius(0, 0, 0, 0);
        compositeProgram.setSmoothness(0.8f);
        ShaderProgram.bindTexture(result.getColorTextureView(), true);
        // Alpha is clamped to 0..1, scaled and put in the top byte over white, e.g. 0.5 rounds
        // 127.5 to 128 for 0x80FFFFFF, and 2 clamps to 0xFFFFFFFF.
        int color = Math.round(Math.min(1f, Math.max(0f, alpha)) * ALPHA_SCALE) << ALPHA_SHIFT | WHITE_RGB;
        quad(color);
        ShaderProgram.clearBoundTexture();
    }

    private void blit(KawaseProgram p, GpuTextureView source, TextureTarget target, int sourceW, int sourceH, float radius) {
        ShaderProgram.setWorldTarget(target.getColorTextureView(), null);
        p.use();
        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
        ShaderProgram.bindTexture(source, true);
        p.updateUniforms(radius, 1.0f / sourceW, 1.0f / sourceH);
        // -1 is 0xFFFFFFFF, opaque white, so the vertex color leaves the intermediate passes
        // unchanged.
        quad(-1);
        ShaderProgram.clearBoundTexture();
        ShaderProgram.clearWorldTarget();
    }

    private void quad(int color) {
        float w = mc.getWindow().getGuiScaledWidth();
        float h = mc.getWindow().getGuiScaledHeight();
        BufferBuilder buf = EvoRenderTypes.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // Same vertical UV flip as the blur quad: V is 0 at y = h and 1 at y = 0.
        buf.addVertex(identity, 0, h, 0).setUv(0f, 0f).setColor(color);
        buf.addVertex(identity, w, h, 0).setUv(1f, 0f).setColor(color);
        buf.addVertex(identity, w, 0, 0).setUv(1f, 1f).setColor(color);
        buf.addVertex(identity, 0, 0, 0).setUv(0f, 1f).setColor(color);
        EvoRenderTypes.drawCurrent(buf);
    }

    /**
     * Lazily creates or resizes a target; callers must keep the returned reference because the
     * first call returns a new object.
     */
    private TextureTarget ensure(TextureTarget target, String suffix, int w, int h) {
        if (target == null) {
            return new TextureTarget(label + suffix, w, h, false, GpuFormat.RGBA8_UNORM);
        }
        if (target.width != w || target.height != h) {
            target.resize(w, h);
        }
        return target;
    }
}
