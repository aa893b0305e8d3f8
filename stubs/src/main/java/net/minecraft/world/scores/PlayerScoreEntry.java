// Stand-in for the host's net.minecraft.world.scores.PlayerScoreEntry: only what the mod calls (see README).
package net.minecraft.world.scores;

public class PlayerScoreEntry {
}
