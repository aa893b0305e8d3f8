// Stand-in for the host's net.minecraft.core.SectionPos: only what the mod calls (see README).
package net.minecraft.core;

/** A 16x16x16 section of the world, packed into a long: x and z 22 bits each, y 20 bits. */
public class SectionPos {
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final int Z_OFFSET = Y_BITS;
    private static final int X_OFFSET = Y_BITS + XZ_BITS;

    public static long asLong(int x, int y, int z) {
        return ((long) x & ((1L << XZ_BITS) - 1)) << X_OFFSET
                | ((long) z & ((1L << XZ_BITS) - 1)) << Z_OFFSET
                | ((long) y & ((1L << Y_BITS) - 1));
    }

    public static int x(long packed) {
        return (int) (packed << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int y(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long packed) {
        return (int) (packed << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }
}
