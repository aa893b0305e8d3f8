/*
 * A color render target sized to the game window when it is created, optionally with depth.
 * setLinear marks it for linear filtering when it is sampled and returns the same target, so it
 * can be chained after the constructor.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;

import evo.util.MinecraftAccess;

public class EvoRenderTarget extends TextureTarget implements MinecraftAccess {

    private boolean linear;

    public EvoRenderTarget(boolean useDepth) {
        super("evo_render_target", Math.max(1, mc.getWindow().getWidth()), Math.max(1, mc.getWindow().getHeight()), useDepth,
                GpuFormat.RGBA8_UNORM);
    }

    public EvoRenderTarget setLinear() {
        this.linear = true;
        return this;
    }

    public boolean isLinear() {
        return linear;
    }
}
