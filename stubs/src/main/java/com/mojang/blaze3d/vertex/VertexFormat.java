// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

/** A vertex layout, known to the stand-in by its size in bytes. */
public class VertexFormat {
    private static final int DEFAULT_VERTEX_SIZE = 16;

    private final int vertexSize;

    public VertexFormat() {
        this(DEFAULT_VERTEX_SIZE);
    }

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
