// Stand-in for the host's net.minecraft.world.scores.Scoreboard: only what the mod calls (see README).
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The level's objectives by display slot, score rows per objective and teams by member name; the stand-in host starts it empty. */
public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();

    public PlayerTeam getPlayersTeam(String name) {
        return teams.get(name);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }

    /** Shows the objective in the slot, or clears the slot for null (as the server's display packet does). */
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayed.remove(slot);
        else displayed.put(slot, objective);
    }

    public List<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return new ArrayList<>(scores.getOrDefault(objective, List.of()));
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        for (PlayerScoreEntry entry : scores.getOrDefault(objective, List.of())) {
            if (entry.owner().equals(holder.getScoreboardName())) return entry;
        }
        return null;
    }
}
