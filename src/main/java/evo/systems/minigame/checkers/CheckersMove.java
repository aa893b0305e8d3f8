/*
 * Holds one checkers move as int squares; the end square is read off the path, and samePath
 * ignores captured squares.
 */
package evo.systems.minigame.checkers;

import java.util.Arrays;

/** A single checkers move: the start square {@code from}, the squares it passes through in {@code path}, and the squares it captures. */
public record CheckersMove(int from, int[] path, int[] captured) {

    /** The square the move ends on — the last entry of its path. */
    public int target() {
        // Requires a non-empty path; an empty one throws ArrayIndexOutOfBoundsException.
        return path[path.length - 1];
    }

    /** True when this move starts at {@code from} and follows exactly {@code path}. */
    public boolean samePath(int from, int[] path) {
        if (this.from != from) {
            return false;
        }
        return Arrays.equals(this.path, path);
    }
}
