/*
 * Redirects world shader drawing, when a shader pack is in use, into a screen-sized transparent
 * target that shares the main depth texture, and later blends it over the main target. begin
 * prepares the target and sets active, endWorld stops the redirect, and composite draws the layer
 * once and clears active.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import evo.compat.IrisHandCompat;

import net.minecraft.client.Minecraft;

import org.joml.Vector4f;

/**
 * Captures world shader output into a separate transparent target, which is later drawn over
 * the main target as a premultiplied fullscreen layer.
 */
public final class WorldShaderTarget {
    private static final Vector4f EVO_CLEAR_TRANSPARENT = new Vector4f(0f, 0f, 0f, 0f);
    private static TextureTarget target;
    private static boolean active;

    private WorldShaderTarget() {}

    public static void begin() {
        // active is cleared first so that if begin returns early, composite draws nothing this
        // frame.
        active = false;
        if (!IrisHandCompat.shaderPackInUse()) return;

        var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        int width = main.width;
        int height = main.height;
        if (width <= 0 || height <= 0) return;

        if (target == null) {
            target = new TextureTarget("evo_world_shader", width, height,
                    false, GpuFormat.RGBA8_UNORM);
        } else if (target.width != width || target.height != height) {
            target.resize(width, height);
        }

        // Clearing to fully transparent means pixels the world shaders leave untouched add nothing
        // when the layer is blended.
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(target.getColorTexture(), EVO_CLEAR_TRANSPARENT);
        ShaderProgram.setWorldTarget(target.getColorTextureView(),
                main.getDepthTextureView());
        active = true;
    }

    public static void endWorld() {
        ShaderProgram.clearWorldTarget();
    }

    public static void composite() {
        if (!active || target == null) {
            active = false;
            return;
        }
        // Clearing active before the blit means each begin produces at most one composite.
        active = false;

        ShapeRenderer.blitFullscreenPremultiplied(target.getColorTextureView());
    }
}
