// Stand-in for the host's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what the mod calls (see README).
package com.mojang.blaze3d.vertex;

/** Growable native byte storage for vertices; the stand-in only keeps the asked capacity. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int initialCapacity;

    public ByteBufferBuilder(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    /** Frees the native storage; the stand-in holds none. */
    @Override
    public void close() {
    }
}
