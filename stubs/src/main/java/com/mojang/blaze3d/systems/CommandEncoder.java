// Stand-in for the host's com.mojang.blaze3d.systems.CommandEncoder: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

/**
 * Records GPU commands. The stand-in copies buffer writes into the buffer's memory and runs copy
 * callbacks at once; texture work has no pixels to touch (clearColorTexture drops the GUI drawn into a texture).
 */
public class CommandEncoder {

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Vector4fc> clearColor) {
        return new RenderPass(label.get(), colorTarget, null);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Vector4fc> clearColor,
                                       GpuTextureView depthTarget, OptionalDouble clearDepth) {
        return new RenderPass(label.get(), colorTarget, depthTarget);
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            ByteBuffer source = data.duplicate();
            if (source.remaining() > view.data().remaining()) source.limit(source.position() + view.data().remaining());
            view.data().put(source);
        }
    }

    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, int mipLevel, int layer, int x, int y, int width, int height) {
    }

    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int layer, int x, int y) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
    }

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable onCopied, int mipLevel) {
        onCopied.run();
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        texture.guiDrawn().clear();
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
    }
}
