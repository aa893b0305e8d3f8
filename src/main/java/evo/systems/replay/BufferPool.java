/*
 * Lends byte arrays of a requested size and takes them back for reuse. take hands out a pooled
 * array of exactly that size when one is free, otherwise a new one; recycle keeps at most the
 * capacity given to the constructor and leaves the rest to the garbage collector. Every method is
 * synchronized, because the capture thread borrows while encoder workers recycle.
 */
package evo.systems.replay;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class BufferPool {
    private final ArrayDeque<byte[]> free = new ArrayDeque<>();
    private final int capacity;

    public BufferPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized byte[] take(int size) {
        for (Iterator<byte[]> iterator = free.iterator(); iterator.hasNext(); ) {
            byte[] buffer = iterator.next();
            if (buffer.length == size) {
                iterator.remove();
                return buffer;
            }
        }
        return new byte[size];
    }

    /** A null buffer and any buffer beyond the capacity are dropped. */
    public synchronized void recycle(byte[] buffer) {
        if (buffer != null && free.size() < capacity) {
            free.addLast(buffer);
        }
    }

    public synchronized void clear() {
        free.clear();
    }
}
