/*
 * Owns the chams mask: a color and depth target the size of the main frame that ChamsRecorder
 * draws coloured entity models into, and the pipelines it draws them with. prepareTargets (after
 * opaque terrain) resizes and clears the mask and opens the level render; composite (after
 * translucent features) blends the mask over the main frame and closes it. Between the two,
 * isLevelRender and isMaskDrawReady tell the recorder that drawing into the mask is allowed.
 */
package evo.render.chams;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.Evolution;
import evo.render.shader.ShapeRenderer;
import evo.util.MinecraftAccess;

import net.minecraft.client.renderer.BindGroupLayouts;

import org.joml.Vector4f;

public final class ChamsRenderer implements MinecraftAccess {

    private static final Vector4f CLEAR_TRANSPARENT = new Vector4f(0f, 0f, 0f, 0f);
    private static final double CLEAR_DEPTH_FAR = 1.0;
    private static final BindGroupLayout LIGHTMAP = BindGroupLayout.builder().withSampler("Sampler2").build();

    private static final RenderPipeline MASK_PIPELINE = maskPipeline("chams_mask");
    private static final RenderPipeline MASK_GRADIENT_PIPELINE = maskPipeline("chams_mask_gradient");

    private static TextureTarget mask;
    private static boolean levelRender;
    private static boolean fullClearRequested = true;

    private ChamsRenderer() {
    }

    private static RenderPipeline maskPipeline(String name) {
        return RenderPipeline.builder()
                .withLocation(Evolution.id("pipeline/" + name))
                .withVertexShader(Evolution.id("core/chams_mask"))
                .withFragmentShader(Evolution.id("core/" + name))
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(LIGHTMAP)
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .build();
    }

    /** Sizes the mask to the main frame and clears it, then opens the level render. */
    public static void prepareTargets() {
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) {
            levelRender = false;
            return;
        }
        if (mask == null) {
            mask = new TextureTarget("evo_chams_mask", main.width, main.height, true, GpuFormat.RGBA8_UNORM);
        } else if (mask.width != main.width || mask.height != main.height) {
            mask.resize(main.width, main.height);
        }
        // The mask is cleared whole every frame; a requested full clear is satisfied by it.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorAndDepthTextures(mask.getColorTexture(), CLEAR_TRANSPARENT, mask.getDepthTexture(), CLEAR_DEPTH_FAR);
        fullClearRequested = false;
        levelRender = true;
    }

    /** Blends the mask over the main frame and closes the level render. */
    public static void composite() {
        if (levelRender && mask != null) {
            ShapeRenderer.blitFullscreenPremultiplied(mask.getColorTextureView());
        }
        levelRender = false;
    }

    public static boolean isLevelRender() {
        return levelRender;
    }

    public static boolean isMaskDrawReady() {
        return levelRender && mask != null && !fullClearRequested;
    }

    /** Asks for the whole mask to be cleared before anything is drawn into it again. */
    public static void requestFullClear() {
        fullClearRequested = true;
    }

    public static GpuTextureView maskColorView() {
        return mask == null ? null : mask.getColorTextureView();
    }

    public static GpuTextureView maskDepthView() {
        return mask == null ? null : mask.getDepthTextureView();
    }

    public static RenderPipeline reuseMaskPipeline(boolean gradient) {
        return gradient ? MASK_GRADIENT_PIPELINE : MASK_PIPELINE;
    }
}
