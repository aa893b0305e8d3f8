package evo.systems.minigame;

import java.util.List;

/**
 * A game's leaderboard — the top rows plus the viewer's own row.
 */
public record Leaderboard(GameKind kind, List<Row> top, Row me) {

    /** One rated player on a board. */
    public record Row(String username, int rating, boolean provisional, int games,
            int wins, int losses, int draws, int rank) {
    }
}
