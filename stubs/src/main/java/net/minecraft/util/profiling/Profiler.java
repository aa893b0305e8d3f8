// Stand-in for the host's net.minecraft.util.profiling.Profiler: only what the mod calls (see README).
package net.minecraft.util.profiling;

public class Profiler {
}
