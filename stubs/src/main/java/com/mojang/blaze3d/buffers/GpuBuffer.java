// Stand-in for the host's com.mojang.blaze3d.buffers.GpuBuffer: only what the mod calls (see README).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A buffer of device memory; the stand-in keeps the part written so far in a heap ByteBuffer that grows on demand. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final long size;
    private ByteBuffer data = ByteBuffer.allocate(0);
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.size = Math.max(0, size);
    }

    public long size() {
        return size;
    }

    public int usage() {
        return usage;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    /** Reads or writes the whole buffer's bytes through a view that must be closed. */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    /** The bytes up to end, growing the stored part when needed. */
    ByteBuffer data(long end) {
        if (end > size) throw new IndexOutOfBoundsException("range ends at " + end + " past buffer " + label + " of " + size);
        if (end > data.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate((int) Math.min(size, Math.max(end, data.capacity() * 2L)));
            grown.put(data.duplicate().clear());
            data = grown;
        }
        return data;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return label;
    }
}
