// Stand-in for the host's net.minecraft.client.renderer.DynamicUniforms: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes one per-draw transform block (model-view, color modulator, offset, texture matrix) and hands back its slice. */
public class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        ByteBuffer data = ByteBuffer.allocate(TRANSFORM_SIZE).order(ByteOrder.nativeOrder());
        Std140Builder builder = Std140Builder.intoBuffer(data);
        for (int column = 0; column < 4; column++) {
            builder.putVec4(modelView.get(column, 0), modelView.get(column, 1), modelView.get(column, 2), modelView.get(column, 3));
        }
        builder.putVec4(colorModulator.x(), colorModulator.y(), colorModulator.z(), colorModulator.w());
        builder.putVec4(modelOffset.x(), modelOffset.y(), modelOffset.z(), 0f);
        for (int column = 0; column < 4; column++) {
            builder.putVec4(textureMatrix.get(column, 0), textureMatrix.get(column, 1), textureMatrix.get(column, 2), textureMatrix.get(column, 3));
        }
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "dynamic_transforms", GpuBuffer.USAGE_UNIFORM, TRANSFORM_SIZE);
        data.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }
}
