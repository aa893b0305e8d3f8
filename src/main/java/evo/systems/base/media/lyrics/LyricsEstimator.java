/*
 * Builds timed Lyrics from untimed text. It keeps each non-empty line that does not start with a
 * bracket and cuts it to 160 characters. The lines are then laid end to end from the intro mark,
 * each taking a share of the sung span in proportion to its weight.
 */
package evo.systems.base.media.lyrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Time estimation for lrclib's plain lyrics, which carry no timestamps.
 *
 * <p>Lines are spread over the track in proportion to their length, leaving
 * an intro and an outro slice of the track without lines.
 *
 * <p>Bracketed lines ([Verse], [Chorus]) carry no lyrics but would consume
 * timeline share, so they are dropped.
 */
final class LyricsEstimator {

    private static final long MILLIS_PER_SECOND = 1_000L;

    /** Intro and outro slices of the track. */
    private static final double INTRO_RATIO = 0.06;
    private static final double OUTRO_RATIO = 0.05;

    /** Fallback length when the source carries no duration. */
    private static final long FALLBACK_DURATION_MILLIS = 180_000L;

    /** Every line gets room, however short, so no short line is lost. */
    private static final int MIN_WEIGHT = 6;

    private static final int MAX_LINE_LENGTH = 160;

    private static final String SECTION_MARKER_START = "[";

    private LyricsEstimator() {
    }

    static Lyrics estimate(String plain, long durationSeconds) {
        if (plain == null || plain.isBlank()) {
            return Lyrics.EMPTY;
        }
        List<String> sung = new ArrayList<>();
        for (String raw : plain.split("\\R")) {
            String line = raw.strip();
            // Any line starting with "[" is dropped, not only section names.
            if (line.isEmpty() || line.startsWith(SECTION_MARKER_START)) {
                continue;
            }
            sung.add(line.length() > MAX_LINE_LENGTH ? line.substring(0, MAX_LINE_LENGTH) : line);
        }
        if (sung.isEmpty()) {
            return Lyrics.EMPTY;
        }
        long durationMillis = durationSeconds > 0
                ? durationSeconds * MILLIS_PER_SECOND
                : FALLBACK_DURATION_MILLIS;
        long intro = (long) (durationMillis * INTRO_RATIO);
        // About 89% of the track remains after the intro and outro fractions, and the span is kept
        // at least 1 ms. totalWeight is positive because sung is non-empty.
        long sungSpan = Math.max(1, (long) (durationMillis * (1.0 - INTRO_RATIO - OUTRO_RATIO)));
        long totalWeight = 0;
        for (String line : sung) {
            // Weight is the line length but never below six, so "Oh" weighs as much as a
            // six-letter line.
            totalWeight += Math.max(MIN_WEIGHT, line.length());
        }
        List<LyricLine> lines = new ArrayList<>(sung.size());
        long cursor = intro;
        for (String line : sung) {
            long weight = Math.max(MIN_WEIGHT, line.length());
            // Weights 6 and 18 give the first line a quarter of the sung span and the second three
            // quarters. Integer division can leave the last end a few ms short of intro plus span.
            long span = sungSpan * weight / totalWeight;
            lines.add(new LyricLine(cursor, cursor + span, line));
            cursor += span;
        }
        return new Lyrics(List.copyOf(lines));
    }
}
