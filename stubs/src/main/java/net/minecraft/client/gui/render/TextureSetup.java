// Stand-in for the host's net.minecraft.client.gui.render.TextureSetup: only what the mod calls (see README).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures and samplers a GUI element draws with. */
public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
