/*
 * Turns window titles into MediaSnapshot values that hold an artist and a track. Each entry point
 * first cleans its own kind of title. A session title loses one site suffix. A browser window is
 * cut at its first media-site marker, then loses leading counts, glyphs and trailing punctuation.
 * A native player title loses its track number, paused tag and player suffix. All three then reach
 * split, which divides the title at the first separator, or keeps the whole title as the track
 * with no artist.
 */
package evo.systems.base.media;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Extracts track identity from a player window title. The shape is a fixed
 * convention, never a free-form guess: {@code "Artist - Track"}. A title whose
 * separator is absent is kept whole as the track rather than coerced into a
 * wrong artist boundary.
 */
final class WindowTitleParser {

    /** Site-name tails a browser appends to a tab title. */
    private static final List<String> SITE_SUFFIXES = List.of(
            " | YouTube Music", " - YouTube Music", " - YouTube",
            " | Spotify", " | SoundCloud", " | Deezer",
            " — Яндекс Музыка", " | Яндекс Музыка",
            " | VK", " | ВКонтакте");

    /**
     * Media-site markers that separate the track from dynamic chrome (notification
     * counts in a YouTube title). A title lacking every marker is not treated as
     * browser media, so an ordinary page named "Artist - Subject" is never shown
     * as a track.
     */
    private static final List<String> BROWSER_MEDIA_MARKERS = List.of(
            "YouTube Music", "YouTube", "Яндекс Музык", "Yandex Music",
            "Слушать онлайн", "SoundCloud", "Deezer", "VK Музыка", "VK Music");

    /** Known native player tails that carry no track identity. */
    private static final List<String> PLAYER_SUFFIXES = List.of(
            " [foobar2000]", " - Winamp", " - MusicBee", " - AIMP");

    /**
     * Shared by the marker and paused patterns, so case is ignored for non-ASCII letters as well.
     */
    private static final int REGEX_FLAGS =
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /**
     * Each marker is quoted so it matches literally; find reports the leftmost occurrence of any
     * of them.
     */
    private static final Pattern BROWSER_MEDIA_MARKER = Pattern.compile(
            BROWSER_MEDIA_MARKERS.stream()
                    .map(Pattern::quote)
                    .collect(Collectors.joining("|")),
            REGEX_FLAGS);

    /** Notification-count prefix and leading play glyphs. */
    private static final Pattern LEADING_NOISE = Pattern.compile(
            "^(?:\\(\\d+\\)|[\\s▶►❚⏸])+");

    /** Trailing browser chrome that is not part of a track title. */
    private static final Pattern TRAILING_PUNCTUATION = Pattern.compile(
            "[\\s\\-–—|•.:]+$");

    /** Playlist track-number prefix, as in {@code "12. "}. */
    private static final Pattern PLAYER_TRACK_NUMBER = Pattern.compile("^\\d+\\.\\s+");

    /** Player paused-suffix. */
    private static final Pattern PLAYER_PAUSED = Pattern.compile(
            "\\s*\\[(?:paused|stopped|пауза|остановлено)]\\s*$", REGEX_FLAGS);

    private static final String ARTIST_SEPARATOR = " - ";
    /**
     * Both separators are three characters long, and split always skips ARTIST_SEPARATOR.length()
     * characters after either one, so a new separator must keep that length.
     */
    private static final String ALTERNATE_SEPARATOR = " – ";
    private static final int NO_MARKER = -1;

    private WindowTitleParser() {
    }

    /**
     * A browser media title with its site suffix removed, keeping the
     * snapshot's playback state and timeline.
     */
    static MediaSnapshot fromBrowserTitle(MediaSnapshot base) {
        return split(stripSuffix(base.title()), base.playing(), base.positionMillis(),
                base.durationMillis(), base.artworkKey());
    }

    /**
     * The media part of a browser window title, with no timeline: the part
     * before the first known media-site marker. With no marker, nothing is
     * inferred from the title.
     */
    static MediaSnapshot fromBrowserWindow(String window) {
        int end = firstMarker(window);
        // Zero means the marker opens the title and nothing precedes it, so it counts as no
        // marker. The first occurrence anywhere wins, so a marker word inside the track text cuts
        // the title there.
        if (end <= 0) {
            return MediaSnapshot.EMPTY;
        }
        // Example: "(2) ▶ Artist - Song - <marker>" is cut before the marker. This step drops "(2)
        // ▶ " and the next drops the trailing " - ", which leaves "Artist - Song".
        String media = LEADING_NOISE.matcher(window.substring(0, end)).replaceFirst("");
        return split(TRAILING_PUNCTUATION.matcher(media).replaceFirst(""), true, 0L, 0L, "");
    }

    /** A native player title is the track itself, with a fixed suffix chrome. */
    static MediaSnapshot fromPlayerWindow(String window) {
        String title = PLAYER_TRACK_NUMBER.matcher(window.trim()).replaceFirst("");
        Matcher paused = PLAYER_PAUSED.matcher(title);
        // The paused tag is looked for only at the very end, before player suffixes are removed. A
        // match marks the track as not playing.
        boolean playing = !paused.find();
        if (!playing) {
            title = title.substring(0, paused.start());
        }
        // Each suffix is tested once, in list order, against the already shortened title. Removing
        // it first keeps a tail that starts with " - " out of the track text.
        for (String suffix : PLAYER_SUFFIXES) {
            if (title.endsWith(suffix)) {
                title = title.substring(0, title.length() - suffix.length());
            }
        }
        // Unlike split, a native title with no separator, or with one at index 0, yields nothing
        // rather than a track-only snapshot.
        if (indexOfSeparator(title) <= 0) {
            return MediaSnapshot.EMPTY;
        }
        return split(title.trim(), playing, 0L, 0L, "");
    }

    /**
     * @return the media title, or the clean title unchanged when no site
     *         suffix applies
     */
    private static String stripSuffix(String title) {
        String clean = title.trim();
        for (String suffix : SITE_SUFFIXES) {
            // The length check leaves a title that is only a suffix untouched. Matching is
            // case-sensitive, and only the first suffix that fits is removed.
            if (clean.length() > suffix.length() && clean.endsWith(suffix)) {
                return clean.substring(0, clean.length() - suffix.length()).trim();
            }
        }
        return clean;
    }

    /** @return the first media-site marker, or -1 when none is present */
    private static int firstMarker(String title) {
        Matcher matcher = BROWSER_MEDIA_MARKER.matcher(title);
        return matcher.find() ? matcher.start() : NO_MARKER;
    }

    /** @return the separator index, treating the ASCII hyphen spelling first */
    private static int indexOfSeparator(String title) {
        int index = title.indexOf(ARTIST_SEPARATOR);
        // The ASCII spelling wins whenever it is present, so "A – B - C" gives the artist "A – B".
        return index >= 0 ? index : title.indexOf(ALTERNATE_SEPARATOR);
    }

    private static MediaSnapshot split(String title, boolean playing,
                                       long positionMillis, long durationMillis,
                                       String artworkKey) {
        if (title.isEmpty()) {
            return MediaSnapshot.EMPTY;
        }
        String artist = "";
        String track = title;
        int split = indexOfSeparator(title);
        // Only an index above zero splits. Example: "Artist - Song - Live" gives artist "Artist"
        // and track "Song - Live".
        if (split > 0) {
            artist = title.substring(0, split).trim();
            track = title.substring(split + ARTIST_SEPARATOR.length()).trim();
        }
        // When nothing follows the separator, the whole title becomes the track and the partial
        // artist is dropped.
        if (track.isEmpty()) {
            artist = "";
            track = title;
        }
        return MediaSnapshot.of(artist, track, playing, positionMillis, durationMillis, artworkKey);
    }
}
