// Stand-in for the host's net.minecraft.world.scores.DisplaySlot: only what the mod calls (see README).
package net.minecraft.world.scores;

public class DisplaySlot {
}
