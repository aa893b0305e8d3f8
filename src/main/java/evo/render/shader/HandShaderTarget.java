/*
 * Redirects first-person hand drawing into an offscreen texture, then draws that texture back over
 * the screen through a hand shader. beginRedirect sizes and clears the offscreen target, points
 * RenderSystem's output overrides at it and sets pendingComposite. endRedirect restores normal
 * output, and compositeHand clears the flag, restores output and runs the composite pass. When
 * beginRedirect returns early, the other two calls do nothing. The static targets are created once
 * and reused, resized to follow the main render target.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.render.EvoRenderTypes;
import evo.systems.base.modules.impl.render.CustomHandModule;
import evo.util.color.Color;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class HandShaderTarget {

    /**
     * Transparent clear colour, so pixels the hand never covers add nothing when the target is
     * composited.
     */
    private static final Vector4f EVO_CLEAR_TRANSPARENT = new Vector4f(0, 0, 0, 0);
    private static final double EVO_CLEAR_DEPTH_FAR = 0.0;

    private static TextureTarget target;
    private static TextureTarget sceneCopy;
    /**
     * True only from a successful beginRedirect until compositeHand, so the other two calls touch
     * the output overrides only when this class set them.
     */
    private static boolean pendingComposite;

    private HandShaderTarget() {
    }

    public static void beginRedirect() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }

        if (!CustomHandModule.INSTANCE.shaderActive()) {
            return;
        }

        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // A zero-sized main target leaves everything unallocated and the flag unset.
        if (main.width <= 0 || main.height <= 0) {
            return;
        }

        ensureTarget(main.width, main.height);

        var device = RenderSystem.getDevice();
        CommandEncoder commandEncoder = device.createCommandEncoder();
        // The target is built with depth (see ensureTarget), so the depth clear is the usual path.
        if (target.useDepth) {
            commandEncoder.clearColorAndDepthTextures(
                    target.getColorTexture(), EVO_CLEAR_TRANSPARENT,
                    target.getDepthTexture(), EVO_CLEAR_DEPTH_FAR
            );
        } else {
            commandEncoder.clearColorTexture(target.getColorTexture(), EVO_CLEAR_TRANSPARENT);
        }

        // Until these overrides are nulled, all draws land in the offscreen target instead of the
        // main one.
        RenderSystem.outputColorTextureOverride = target.getColorTextureView();
        RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();

        pendingComposite = true;
    }

    public static void endRedirect() {
        if (!pendingComposite) return;

        // The flag stays set here, so a later compositeHand still draws the captured hand.
        RenderSystem.outputColorTextureOverride = null;
        RenderSystem.outputDepthTextureOverride = null;
    }

    public static void compositeHand() {
        if (!pendingComposite) return;

        pendingComposite = false;
        RenderSystem.outputColorTextureOverride = null;
        RenderSystem.outputDepthTextureOverride = null;

        composite();
    }

    /**
     * Creates the target on first use and resizes it only when the dimensions differ, so repeated
     * frames at one size allocate nothing.
     */
    private static void ensureTarget(int width, int height) {
        if (target == null) {
            target = new TextureTarget("evo_hand_shader", width, height, true, GpuFormat.RGBA8_UNORM);
        } else if (target.width != width || target.height != height) {
            target.resize(width, height);
        }
    }

    private static void ensureSceneCopy(int width, int height) {
        if (sceneCopy == null) {
            sceneCopy = new TextureTarget("evo_hand_scene", width, height, false, GpuFormat.RGBA8_UNORM);
        } else if (sceneCopy.width != width || sceneCopy.height != height) {
            sceneCopy.resize(width, height);
        }
    }

    private static void composite() {
        // Without a loaded hand shader the captured hand is dropped and never drawn.
        if (target == null || ShapeRenderer.handProgram == null) return;

        var mc = Minecraft.getInstance();
        var module = CustomHandModule.INSTANCE;
        int mode = module.modeIndex();

        // Modes 12 and 13 are drawn by HandSmokeEffect instead of the full-screen quad below.
        if (mode == CustomHandModule.SMOKE_MODE || mode == CustomHandModule.FLAME_MODE) {
            HandSmokeEffect.getInstance().render(target, module);
            return;
        }

        float w = (float) mc.getWindow().getGuiScaledWidth();
        float h = (float) mc.getWindow().getGuiScaledHeight();
        // Millis wrap every 100000, giving 0 to 100 seconds scaled by speed: 12345 ms at speed 2
        // gives 24.69.
        float time = (System.currentTimeMillis() % 100000) / 1000.0f * module.shaderSpeed();
        Color color = module.handColor();

        // Mode 8 also needs the scene behind the hand, copied from the main colour texture and
        // bound as Sampler1.
        boolean needScene = (mode == CustomHandModule.LIQUID_GLASS_MODE);

        if (needScene) {
            RenderTarget main = mc.gameRenderer.mainRenderTarget();
            ensureSceneCopy(main.width, main.height);
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(
                    main.getColorTexture(),
                    sceneCopy.getColorTexture(),
                    0, 0, 0, 0, 0, main.width, main.height
            );
        }

        ShapeRenderer.beginGui();
        try {
            ShaderProgram program = ShapeRenderer.handProgram;

            program.use();

            var layer = EvoRenderTypes.guiTexturedNoTexture();
            EvoRenderTypes.setCurrentLayer(layer);

            ShaderProgram.bindTexture(target.getColorTextureView(), true);
            if (needScene) {
                ShaderProgram.bindTexture("Sampler1", sceneCopy.getColorTextureView(), true);
            }

            program.setResolution(w, h);
            program.setTime(time);
            // Channels are scaled from 0..255 to 0..1, so 128 becomes about 0.502; alpha comes
            // from shaderOpacity.
            program.setHandColor(
                    color.getRed() / 255f,
                    color.getGreen() / 255f,
                    color.getBlue() / 255f,
                    module.shaderOpacity()
            );

            program.setHandShaderMode(mode);
            program.setHandShaderOnly(module.onlyMode() ? 1.0f : 0.0f);

            // An identity matrix with a quad spanning the GUI-scaled screen; v is flipped, so the
            // top-left corner samples v = 1.
            Matrix4f m = new Matrix4f();
            BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            builder.addVertex(m, 0, 0, 0).setUv(0, 1).setColor(-1);
            builder.addVertex(m, 0, h, 0).setUv(0, 0).setColor(-1);
            builder.addVertex(m, w, h, 0).setUv(1, 0).setColor(-1);
            builder.addVertex(m, w, 0, 0).setUv(1, 1).setColor(-1);

            EvoRenderTypes.drawCurrent(builder);

            // The bound texture is cleared before endGui, which the finally block runs even if
            // drawing throws.
            ShaderProgram.clearBoundTexture();
        } finally {
            ShapeRenderer.endGui();
        }
    }
}
