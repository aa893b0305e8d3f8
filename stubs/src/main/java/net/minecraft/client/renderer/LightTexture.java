// Stand-in for the host's net.minecraft.client.renderer.LightTexture: the lightmap, kept as pixels in memory (see README).
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The 16 by 16 lightmap: the shade each pair of block light (across) and sky light (down) is drawn with. The frame
 * updates it from the sky's darkening and the brightness option; the stand-in keeps its grey pixels in memory, its
 * texture holds none.
 */
public class LightTexture {
    private final int[] pixels = new int[16 * 16];
    private com.mojang.blaze3d.textures.GpuTextureView textureView;

    /** The texture the renderers sample the lightmap from. */
    public com.mojang.blaze3d.textures.GpuTextureView getTextureView() {
        if (textureView == null) {
            com.mojang.blaze3d.systems.GpuDevice device = com.mojang.blaze3d.systems.RenderSystem.getDevice();
            textureView = device.createTextureView(device.createTexture(() -> "Light Texture", 0, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
        }
        return textureView;
    }

    public void updateLightTexture(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float skyFactor = 1.0F - level.getSkyDarken() / 15.0F;
        float gamma = minecraft.options.gamma().get().floatValue();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float value = Math.max(brightness(block), brightness(sky) * skyFactor);
                // Brightness lifts the dark values towards the curve 1 - (1 - v)^4, then everything leans a little to grey.
                float lifted = 1.0F - (float) Math.pow(1.0F - value, 4);
                value = value + (lifted - value) * gamma;
                value = value + (0.75F - value) * 0.04F;
                int grey = Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
                pixels[sky * 16 + block] = 0xFF000000 | grey << 16 | grey << 8 | grey;
            }
        }
    }

    /** A light level 0..15 as brightness 0..1: dim levels fall off faster than bright ones. */
    private static float brightness(int level) {
        float f = level / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    /** The lightmap's colour for packed light coordinates, as the last update left it. */
    public int getPixel(int lightCoords) {
        return pixels[(lightCoords >> 20 & 15) * 16 + (lightCoords >> 4 & 15)];
    }
}
