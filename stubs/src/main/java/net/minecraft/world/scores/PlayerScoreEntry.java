// Stand-in for the host's net.minecraft.world.scores.PlayerScoreEntry: only what the mod calls (see README).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A score row of an objective; a hidden row is kept but not listed. */
public record PlayerScoreEntry(String owner, int value, boolean hidden) implements ReadOnlyScoreInfo {
    public boolean isHidden() {
        return hidden;
    }

    public Component ownerName() {
        return Component.literal(owner);
    }
}
