// Stand-in for the host's com.mojang.blaze3d.buffers.Std140Builder: only what the mod calls (see README).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Writes values into a buffer with std140 alignment, from the buffer's current position. */
public class Std140Builder {
    private static final int VEC4_ALIGNMENT = 16;

    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(VEC4_ALIGNMENT);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(Float.BYTES);
        buffer.putFloat(value);
        return this;
    }

    private void align(int alignment) {
        int position = buffer.position();
        int aligned = (position + alignment - 1) / alignment * alignment;
        buffer.position(aligned);
    }

    public ByteBuffer get() {
        return buffer.flip();
    }
}
