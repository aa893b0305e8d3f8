// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture: only what the mod calls (see README).
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
    private final java.util.function.Supplier<String> label;
    private com.mojang.blaze3d.platform.NativeImage pixels;

    public DynamicTexture(java.util.function.Supplier<String> label, com.mojang.blaze3d.platform.NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        if (pixels != null) {
            com.mojang.blaze3d.systems.GpuDevice device = com.mojang.blaze3d.systems.RenderSystem.getDevice();
            this.texture = device.createTexture(label, com.mojang.blaze3d.textures.GpuTexture.USAGE_TEXTURE_BINDING
                    | com.mojang.blaze3d.textures.GpuTexture.USAGE_COPY_DST, com.mojang.blaze3d.GpuFormat.RGBA8_UNORM,
                    pixels.getWidth(), pixels.getHeight(), 1, 1);
            this.textureView = device.createTextureView(this.texture);
        }
    }

    public com.mojang.blaze3d.platform.NativeImage getPixels() {
        return pixels;
    }

    /** The stand-in host has no GPU to send the pixels to. */
    public void upload() {
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
