// Stand-in for the host's net.minecraft.client.DeltaTracker: only what the mod calls (see README).
package net.minecraft.client;

public class DeltaTracker {
}
