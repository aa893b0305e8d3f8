/*
 * Holds one lyrics match with its origin and matched length in seconds, and scores how far that
 * length is from the track's.
 */
package evo.systems.base.media.lyrics;

public record LyricsResult(Lyrics lyrics, LyricsOrigin origin, long matchedDurationSeconds) {

    public static final LyricsResult NOT_FOUND = new LyricsResult(Lyrics.EMPTY, LyricsOrigin.NONE, 0L);

    public boolean found() {
        return !lyrics.isEmpty();
    }

    long durationError(long trackDurationSeconds) {
        if (trackDurationSeconds <= 0 || matchedDurationSeconds <= 0) {
            // Unknown lengths score half of Long.MAX_VALUE, which is worse than any real
            // difference.
            return Long.MAX_VALUE / 2;
        }
        return Math.abs(trackDurationSeconds - matchedDurationSeconds);
    }
}
