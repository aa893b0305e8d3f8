// Stand-in for the host's net.minecraft.client.ClientClockManager: only what the mod calls (see README).
package net.minecraft.client;

public class ClientClockManager {
    /** Ticks the world clocks have run; the stand-in keeps one count for all of them. */
    private long totalTicks;

    public long getTotalTicks(net.minecraft.core.Holder<?> clock) {
        return totalTicks;
    }
}
