/*
 * Draws a screen-space fog pass after the main level render, using a custom shader that is given
 * the main render target's depth texture. init must run first: it builds the shader program once
 * and registers onWorldRender on END_MAIN, and later calls do nothing. Each frame,
 * WorldTweaksModule's fog settings are packed into shader uniforms, the depth texture is bound, a
 * full-screen quad is drawn and the binding is cleared.
 */
package evo.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.render.shader.ShaderProgram;
import evo.systems.base.modules.impl.render.WorldTweaksModule;
import evo.util.MinecraftAccess;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public class CustomFog {
    /**
     * Null until init runs, and it also guards against registering the callback twice.
     */
    private static ShaderProgram fogProgram;

    public static void init() {
        if (fogProgram == null) {
            fogProgram = new ShaderProgram(Identifier.fromNamespaceAndPath("evolution", "fog_custom/data"),
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            LevelRenderEvents.END_MAIN.register((LevelRenderEvents.EndMain) CustomFog::onWorldRender);
        }
    }

    public static void onWorldRender(LevelRenderContext context) {
        WorldTweaksModule module = WorldTweaksModule.INSTANCE;
        // Fog is drawn only while the module is on and its mode setting has index 1 enabled.
        if (!module.isEnabled() || !module.modeSetting.isEnable(1)) {
            return;
        }
        if (fogProgram == null) {
            return;
        }
        // Without a depth texture view the shader has nothing to sample, so the pass is skipped.
        if (MinecraftAccess.mc.gameRenderer.mainRenderTarget().getDepthTextureView() == null) {
            return;
        }
        fogProgram.use();
        int nearColor = module.fogColor1.getIntColor();
        // Colours are ARGB ints split into 0 to 1 channels; for example, 0x80FF0000 gives red 1,
        // green 0, blue 0 and alpha 128/255, about 0.5.
        float nearR = (nearColor >> 16 & 0xff) / 255.0F;
        float nearG = (nearColor >> 8 & 0xff) / 255.0F;
        float nearB = (nearColor & 0xff) / 255.0F;
        float nearA = (nearColor >> 24 & 0xff) / 255.0F;
        int farColor = module.fogColor2.getIntColor();
        float farR = (farColor >> 16 & 0xff) / 255.0F;
        float farG = (farColor >> 8 & 0xff) / 255.0F;
        float farB = (farColor & 0xff) / 255.0F;
        float farA = (farColor >> 24 & 0xff) / 255.0F;
        fogProgram.setResolution(MinecraftAccess.mc.getWindow().getWidth(),
                MinecraftAccess.mc.getWindow().getHeight());
        // Time is in seconds and wraps every 100 seconds, so 123456 ms gives 23.456; the wrap
        // keeps the float small.
        fogProgram.setTime(System.currentTimeMillis() % 100000L / 1000.0F);
        // Start and end distances go through the size uniform. Height, falloff and noise strength
        // go through the radius uniform, with a fourth slot fixed at 0.
        fogProgram.setSize(module.fogStart.getCurrent(), module.fogEnd.getCurrent());
        fogProgram.setRadius(module.fogHeight.getCurrent(), module.fogHeightFalloff.getCurrent(),
                module.fogNoiseStrength.getCurrent(), 0.0F);
        // The shader's generic colour uniforms carry the two fog colours
        fogProgram.setHandColor(nearR, nearG, nearB, nearA);
        fogProgram.setOutlineColor(farR, farG, farB, farA);
        // Render distance in chunks times 16 gives blocks, so 12 chunks yields 192.
        fogProgram.setRange(MinecraftAccess.mc.options.getEffectiveRenderDistance() * 16.0F);
        // With no camera entity, the camera position falls back to the origin.
        if (MinecraftAccess.mc.getCameraEntity() != null) {
            fogProgram.setCameraPos((float) MinecraftAccess.mc.getCameraEntity().getX(),
                    (float) MinecraftAccess.mc.getCameraEntity().getY(),
                    (float) MinecraftAccess.mc.getCameraEntity().getZ());
        } else {
            fogProgram.setCameraPos(0.0F, 0.0F, 0.0F);
        }
        ShaderProgram.bindTexture(MinecraftAccess.mc.gameRenderer.mainRenderTarget().getDepthTextureView(), false);
        RenderType type = EvoRenderTypes.positionColor();
        BufferBuilder builder = EvoRenderTypes.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // The identity matrix leaves the clip-space corners unchanged; UV v is 0 at the top edge
        // and 1 at the bottom.
        Matrix4f matrix = new Matrix4f().identity();
        // Full-screen quad in clip space
        builder.addVertex(matrix, -1.0F, 1.0F, 0.0F).setUv(0.0F, 0.0F).setColor(255, 255, 255, 255);
        builder.addVertex(matrix, -1.0F, -1.0F, 0.0F).setUv(0.0F, 1.0F).setColor(255, 255, 255, 255);
        builder.addVertex(matrix, 1.0F, -1.0F, 0.0F).setUv(1.0F, 1.0F).setColor(255, 255, 255, 255);
        builder.addVertex(matrix, 1.0F, 1.0F, 0.0F).setUv(1.0F, 0.0F).setColor(255, 255, 255, 255);
        fogProgram.draw(type, builder.buildOrThrow());
        // The binding is cleared after drawing so later draws do not inherit the depth texture.
        ShaderProgram.clearBoundTexture();
    }
}
