// Stand-in for the host's net.minecraft.client.renderer.ProjectionMatrixBuffer: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

/** A uniform buffer holding one projection matrix, rewritten on each getBuffer. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private static final int MATRIX_BYTES = 64;

    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String name) {
        this.buffer = RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_UNIFORM, MATRIX_BYTES);
    }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        ByteBuffer data = ByteBuffer.allocateDirect(MATRIX_BYTES).order(ByteOrder.nativeOrder());
        projection.get(data);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        return buffer.slice();
    }

    @Override
    public void close() {
        buffer.close();
    }
}
