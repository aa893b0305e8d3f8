/*
 * Describes one textured, color-tinted quad for the GUI render pipeline. The factory derives
 * integer screen bounds from the float corners. buildVertices later emits the four corners with
 * matching UVs and one color. No pose transform or scissor is applied, so coordinates are used
 * exactly as given.
 */
package evo.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Declarative render state for one textured splash quad.
 */
public record SplashQuadState(RenderPipeline pipeline, TextureSetup textureSetup,
                       float x0, float y0, float x1, float y1,
                       float u0, float v0, float u1, float v1,
                       int color, ScreenRectangle bounds) implements GuiElementRenderState {

    /**
     * One shared identity pose so vertices are emitted untransformed; nothing here mutates it.
     */
    private static final Matrix3x2fc IDENTITY = new Matrix3x2f();

    /**
     * Builds a quad state whose bounds cover the quad's pixel area, at least one pixel each way.
     */
    public static SplashQuadState of(RenderPipeline pipeline, TextureSetup texture,
                              float x0, float y0, float x1, float y1,
                              float u0, float v0, float u1, float v1, int color) {
        // Start edges are floored and end edges ceiled so fractional edges stay inside the bounds;
        // e.g. x0=2.4, x1=5.2 gives left 2 and width ceil(5.2)-2=4, while a zero-size or inverted
        // quad still gets width or height 1.
        int left = Mth.floor(x0);
        int top = Mth.floor(y0);
        ScreenRectangle bounds = new ScreenRectangle(
                left, top,
                Math.max(1, Mth.ceil(x1) - left),
                Math.max(1, Mth.ceil(y1) - top));
        return new SplashQuadState(pipeline, texture, x0, y0, x1, y1, u0, v0, u1, v1, color, bounds);
    }

    @Override
    public void buildVertices(VertexConsumer vertexConsumer) {
        // Corners go top-left, bottom-left, bottom-right, top-right, with u0/v0 paired to x0/y0
        // and u1/v1 to x1/y1, so the texture maps without flipping.
        vertexConsumer.addVertexWith2DPose(IDENTITY, x0, y0).setUv(u0, v0).setColor(color);
        vertexConsumer.addVertexWith2DPose(IDENTITY, x0, y1).setUv(u0, v1).setColor(color);
        vertexConsumer.addVertexWith2DPose(IDENTITY, x1, y1).setUv(u1, v1).setColor(color);
        vertexConsumer.addVertexWith2DPose(IDENTITY, x1, y0).setUv(u1, v0).setColor(color);
    }

    @Override
    public @Nullable ScreenRectangle scissorArea() {
        // Null means this state adds no clipping of its own.
        return null;
    }
}
