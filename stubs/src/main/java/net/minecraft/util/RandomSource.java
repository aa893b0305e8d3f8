// Stand-in for the host's net.minecraft.util.RandomSource: only what the mod calls (see README).
package net.minecraft.util;

public class RandomSource {
    /** A source started from a fixed seed; the stand-in draws no numbers, so the seed is not kept. */
    public static RandomSource create(long seed) {
        return new RandomSource();
    }

    public static RandomSource create() {
        return new RandomSource();
    }
}
