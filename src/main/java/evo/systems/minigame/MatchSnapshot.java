package evo.systems.minigame;

/** The match state shared by the live-session views. */
public record MatchSnapshot(long deadlineMillis, long turnMillis, int myWins, int opponentWins,
        Outcome outcome, int version) {
}
