/*
 * Holds both players' ratings and deltas. hasDelta checks only myDelta against the NO_DELTA
 * sentinel and ignores theirDelta.
 */
package evo.systems.minigame;

/**
 * Both sides' ratings, whether each is still provisional, and the rating changes.
 *
 * <p>{@link #NO_DELTA} marks a change that is not known.
 */
public record Rating(int mine, int theirs, boolean mineProvisional, boolean theirsProvisional, int myDelta,
                     int theirDelta) {

    public static final int NO_DELTA = Integer.MIN_VALUE;

    public boolean hasDelta() { return myDelta != NO_DELTA; }
}
