// Stand-in for the host's com.mojang.blaze3d.systems.GpuDevice: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.CompiledRenderPipeline;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** Makes GPU objects. The stand-in keeps buffers and textures as plain memory; nothing is drawn. */
public class GpuDevice {
    private static final int UNIFORM_OFFSET_ALIGNMENT = 256;

    private final DeviceInfo info = new DeviceInfo(new Limits(UNIFORM_OFFSET_ALIGNMENT), false);

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label.get(), usage, size);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new GpuTexture(label.get(), usage, format, width, height, depth, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    /** A pipeline compiles when both its shaders have source; the stand-in compiles nothing further. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        return new CompiledRenderPipeline(pipeline, true);
    }

    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline, BiFunction<Identifier, ShaderType, String> sources) {
        boolean valid = sources.apply(pipeline.getVertexShader(), ShaderType.VERTEX) != null
                && sources.apply(pipeline.getFragmentShader(), ShaderType.FRAGMENT) != null;
        return new CompiledRenderPipeline(pipeline, valid);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public record DeviceInfo(Limits limits, boolean isZZeroToOne) {
    }

    public record Limits(int minUniformOffsetAlignment) {
    }
}
