// Stand-in for the host's net.minecraft.world.scores.PlayerTeam: only what the mod calls (see README).
package net.minecraft.world.scores;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A team: its display name, an optional color, and the prefix and suffix put around member names. */
public class PlayerTeam {
    private final Component displayName;
    private final ChatFormatting color;
    private final String prefix;
    private final String suffix;

    public PlayerTeam(Component displayName, ChatFormatting color, String prefix, String suffix) {
        this.displayName = displayName;
        this.color = color;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Optional<ChatFormatting> getColor() {
        return Optional.ofNullable(color);
    }

    /** The name with the team's prefix and suffix, or the bare name without a team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent text = Component.literal("");
        if (team != null) text.append(team.prefix);
        text.append(name);
        if (team != null) text.append(team.suffix);
        return text;
    }
}
