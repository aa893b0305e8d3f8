/*
 * Holds timed lines, which must be sorted by start for the binary search in indexAt, as LrcFormat
 * and LyricsEstimator produce them.
 */
package evo.systems.base.media.lyrics;

import java.util.List;

public record Lyrics(List<LyricLine> lines) {

    public static final Lyrics EMPTY = new Lyrics(List.of());

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /**
     * The line being sung at {@code millis}, or {@code -1} before the first
     * line and in gaps between lines.
     */
    public int indexAt(long millis) {
        int lo = 0;
        int hi = lines.size() - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).startMillis() <= millis) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // found is the last line starting at or before millis. With lines [0,4000) and
        // [5000,9000), millis 4500 gives -1.
        return found < 0 || millis >= lines.get(found).endMillis() ? -1 : found;
    }
}
