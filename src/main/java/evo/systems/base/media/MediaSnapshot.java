/*
 * Holds one immutable reading of the media session's track, built by the of factory. The factory
 * cleans artist and title, clamps both times to 0 through 24 hours and keeps the position within
 * the duration. When no title survives cleaning, it returns the shared EMPTY value instead.
 * Callers read display state from hasTrack and hasProgress, compare trackKey values to notice a
 * change of track, and apply a local play or pause through withPlaying, which keeps the same
 * clamping.
 */
package evo.systems.base.media;

import evo.systems.security.VmRuntime;

/**
 * Immutable view of what the system media session is currently playing.
 *
 * <p>Instances are created through {@link #of} so the text fields are sanitized on the way in.
 *
 * @param artist      the track's artist, empty when the source does not report one
 * @param title       the track title, empty when there is no media
 * @param playing     whether playback is currently running
 * @param available   whether any player can be controlled at all
 * @param positionMillis playback position in milliseconds
 * @param durationMillis track length in milliseconds, {@code 0} when unknown
 * @param artworkKey  the artwork source handed to the backend, empty when there is none
 */
public record MediaSnapshot(
        String artist,
        String title,
        boolean playing,
        boolean available,
        long positionMillis,
        long durationMillis,
        String artworkKey) {

    /**
     * Counts characters kept after control characters are dropped, so a 200-character printable
     * title keeps its first 96 characters, then loses any leading or trailing spaces.
     */
    private static final int MAX_FIELD_LENGTH = 96;
    /**
     * Characters below the space (codes 0 to 31) and DEL are the ones sanitize drops.
     */
    private static final char FIRST_PRINTABLE_CHARACTER = ' ';
    private static final char DELETE_CHARACTER = (char) 127;
    // The unit separator joins the fields of the track key; sanitize() strips it from the fields.
    private static final char KEY_SEPARATOR = (char) 31;
    /** Longer times clamp to this so an absurd value cannot corrupt the bar. */
    private static final long MAX_DURATION_MILLIS = 24L * 60 * 60 * 1000;

    /** A snapshot representing "nothing is playing", safe to use as a default. */
    public static final MediaSnapshot EMPTY = new MediaSnapshot("", "", false, false, 0, 0, "");

    /**
     * Builds a snapshot, stripping control characters and bounding the length of the artist
     * and title. Returns {@link #EMPTY} when there is no usable title, so callers
     * never need to special-case a blank pair of strings.
     */
    public static MediaSnapshot of(String artist, String title, boolean playing,
                                   long positionMillis, long durationMillis, String artworkKey) {
        String safeTitle = sanitize(title);
        // Checked before anything else, so a null, blank or control-only title yields EMPTY even
        // when the artist or times are set.
        if (safeTitle.isEmpty()) {
            return EMPTY;
        }
        long rawDuration = clampTime(durationMillis);
        // The position is cut to the duration, so an unknown duration of 0 also forces the
        // position to 0; for example, position 5000 with duration 0 gives 0.
        long rawPosition = Math.min(clampTime(positionMillis), rawDuration);
        return new MediaSnapshot(
                sanitize(artist),
                safeTitle,
                playing,
                true,
                rawPosition,
                rawDuration,
                artworkKey == null ? "" : artworkKey.trim());
    }

    /** True when there is a title worth rendering. */
    public boolean hasTrack() {
        // Every snapshot from of passes this test; EMPTY fails it.
        return available && !title.isEmpty();
    }

    /** True when a duration is known and progress can be drawn. */
    public boolean hasProgress() {
        return durationMillis > 0;
    }

    /** A stable key for the current track, used to tell a new track from play/pause on the same one. */
    public String trackKey() {
        // For snapshots built through of, sanitize has removed the separator from both fields, so
        // artist "a" with title "bc" cannot produce the same key as artist "ab" with title "c".
        return artist + KEY_SEPARATOR + title;
    }

    /** Returns a copy reflecting an optimistic, locally-applied transport change. */
    public MediaSnapshot withPlaying(boolean nowPlaying, long freshPositionMillis) {
        // Only the transport state and the playback position change; the rest is kept.
        return new MediaSnapshot(artist, title, nowPlaying, available,
                Math.min(clampTime(freshPositionMillis), durationMillis), durationMillis, artworkKey);
    }

    private static long clampTime(long millis) {
        if (millis <= 0) {
            return 0;
        }
        // Values above 86,400,000 ms become exactly that, and zero or negative values become 0.
        return Math.min(millis, MAX_DURATION_MILLIS);
    }

    private static String sanitize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder clean = new StringBuilder(Math.min(value.length(), MAX_FIELD_LENGTH));
        // The loop stops once 96 characters are kept, so long input is never scanned to its end.
        for (int index = 0; index < value.length() && clean.length() < MAX_FIELD_LENGTH; index++) {
            char character = value.charAt(index);
            // Drop control characters so a session name cannot carry escape sequences into the bar.
            if (character < FIRST_PRINTABLE_CHARACTER || character == DELETE_CHARACTER) {
                continue;
            }
            clean.append(character);
        }
        // Trimming after the cut can leave fewer than 96 characters, and a value made only of
        // spaces becomes empty.
        return clean.toString().trim();
    }
}
