// Stand-in for the host's net.minecraft.util.profiling.ProfilerFiller: only what the mod calls (see README).
package net.minecraft.util.profiling;

/** What a reload step reports its sections to; the stand-in's profiler measures nothing. */
public interface ProfilerFiller {
}
