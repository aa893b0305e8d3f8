// Stand-in for the host's net.minecraft.util.profiling.Profiler: only what the mod calls (see README).
package net.minecraft.util.profiling;

/** The host's section profiler; the stand-in host measures nothing. */
public class Profiler implements ProfilerFiller {
    private static final Profiler INSTANCE = new Profiler();

    public static Profiler get() {
        return INSTANCE;
    }

    public void push(String section) {
    }

    public void pop() {
    }
}
