// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

/** Builds one mesh of the given topology and format; the stand-in counts the vertices it is given. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    /** Vertices added so far. */
    private int vertices;

    /** The finished mesh, or null when no vertex was added. The builder can't be used after this. */
    public MeshData build() {
        if (vertices == 0) return null;
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocateDirect(vertices * format.getVertexSize()).order(java.nio.ByteOrder.nativeOrder());
        int indexCount = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(data, null, new MeshData.DrawState(format, vertices, indexCount, topology, com.mojang.blaze3d.IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
