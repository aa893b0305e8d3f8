// Stand-in for the host's net.minecraft.util.RandomSource: only what the mod calls (see README).
package net.minecraft.util;

public class RandomSource {
}
