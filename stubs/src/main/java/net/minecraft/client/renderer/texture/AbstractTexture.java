// Stand-in for the host's net.minecraft.client.renderer.texture.AbstractTexture: only what the mod calls (see README).
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
    /** Null until the texture is uploaded; the stand-in host leaves file textures without a GPU copy. */
    protected com.mojang.blaze3d.textures.GpuTexture texture;
    protected com.mojang.blaze3d.textures.GpuTextureView textureView;
    protected com.mojang.blaze3d.textures.GpuSampler sampler =
            com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getClampToEdge(com.mojang.blaze3d.textures.FilterMode.NEAREST);

    public com.mojang.blaze3d.textures.GpuTexture getTexture() {
        return texture;
    }

    public com.mojang.blaze3d.textures.GpuTextureView getTextureView() {
        return textureView;
    }

    public com.mojang.blaze3d.textures.GpuSampler getSampler() {
        return sampler;
    }

    /** Frees what the texture holds; the stand-in has nothing on a GPU. */
    public void close() {
    }

}
