// Stand-in for the host's net.minecraft.client.ClientClockManager: only what the mod calls (see README).
package net.minecraft.client;

/** The client's world clocks, as the server last set them. */
public class ClientClockManager {
    /** Ticks the world clocks have run; the stand-in keeps one count for all of them. */
    private long totalTicks;

    public long getTotalTicks(net.minecraft.core.Holder<?> clock) {
        return totalTicks;
    }

    /** Sets the clocks' ticks, as the server's time update does. */
    public void setTotalTicks(long ticks) {
        totalTicks = ticks;
    }
}
