// Stand-in for the host's com.mojang.blaze3d.buffers.GpuBufferSlice: only what the mod calls (see README).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A byte range of a GpuBuffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(buffer, this.offset + offset, length);
    }

    public MappedView map(boolean read, boolean write) {
        ByteBuffer whole = buffer.data(offset + length).duplicate();
        whole.position((int) offset).limit((int) (offset + length));
        return new MappedView(whole.slice());
    }

    /** The mapped bytes of a slice; closing it unmaps them. */
    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
