// Stand-in for the host's com.mojang.blaze3d.vertex.MeshData: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

/** A built mesh: its vertex bytes, optional index bytes and how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final ByteBuffer indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public ByteBuffer indexBuffer() {
        return indexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology, IndexType indexType) {
    }
}
