// Stand-in for the host's net.minecraft.client.DeltaTracker: only what the mod calls (see README).
package net.minecraft.client;

/** How far the frame is between two game ticks; the stand-in host sets it each frame. */
public class DeltaTracker {
    private float partialTick;

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
