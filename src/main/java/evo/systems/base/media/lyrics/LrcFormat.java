/*
 * Parses LRC text into sorted Lyrics and writes Lyrics back as LRC. parse turns every leading
 * timestamp into a row of start and text index, then sorts the rows by start. Each non-empty line
 * ends at the next row, capped at eight seconds, or five seconds after it when it is last. format
 * writes only start times, at centisecond precision, so ends are rebuilt on the next parse.
 */
package evo.systems.base.media.lyrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC on the wire and on disk.
 *
 * <p>A line may carry several leading timestamps ({@code [00:05.00][00:42.00] chorus}),
 * meaning the same text is sung at each of them.
 */
final class LrcFormat {

    /**
     * The fraction after a dot or colon is optional and has one to three digits. Tags holding
     * letters, such as metadata headers, never match.
     */
    private static final Pattern TIMESTAMP = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long SECONDS_PER_MINUTE = 60L;

    private static final int CENTIS_DIGITS = 2;
    private static final int DECIS_DIGITS = 1;
    private static final long CENTIS_TO_MILLIS = 10L;
    private static final long DECIS_TO_MILLIS = 100L;

    /** A repeated chorus must not stay lit for minutes between its timestamps. */
    private static final long MAX_LINE_MILLIS = 8_000L;

    /** The last line has no next timestamp to end at, so give it a few beats. */
    private static final long TAIL_LINE_MILLIS = 5_000L;

    private static final int MAX_LINE_LENGTH = 160;

    private static final String FORMAT_LINE = "[%02d:%02d.%02d]%s%n";

    private LrcFormat() {
    }

    static Lyrics parse(String text) {
        if (text == null || text.isBlank()) {
            return Lyrics.EMPTY;
        }

        List<long[]> timed = new ArrayList<>();
        List<String> clean = new ArrayList<>();
        for (String raw : text.split("\\R")) {
            Matcher m = TIMESTAMP.matcher(raw);
            int end = 0;
            List<Long> starts = new ArrayList<>(1);
            // Timestamps count only while they run on from column zero. A line with leading spaces
            // or text before its first stamp yields no starts and is dropped.
            while (m.find() && m.start() == end) {
                starts.add(toMillis(m));
                end = m.end();
            }
            if (starts.isEmpty()) {
                continue;
            }
            String line = clean(raw.substring(end));
            for (long start : starts) {
                // Each start gets its own copy of the text, so a row can index clean by position;
                // "[00:05.00][00:42.00] chorus" adds two rows.
                timed.add(new long[]{start, clean.size()});
                clean.add(line);
            }
        }
        // List.sort is stable, so rows with equal starts keep file order.
        timed.sort(Comparator.comparingLong(row -> row[0]));

        List<LyricLine> lines = new ArrayList<>(timed.size());
        for (int i = 0; i < timed.size(); i++) {
            String line = clean.get((int) timed.get(i)[1]);
            // A row with empty text is skipped, but it still ends the line before it, because ends
            // come from the next row whatever its text.
            if (line.isEmpty()) {
                continue;
            }
            long start = timed.get(i)[0];
            long end = i + 1 < timed.size()
                    ? Math.min(timed.get(i + 1)[0], start + MAX_LINE_MILLIS)
                    : start + TAIL_LINE_MILLIS;
            // Rows at 10000 and 30000 give the first line the end 18000. Two rows with one start
            // give the earlier one a zero span, so only the last text survives.
            if (end > start) {
                lines.add(new LyricLine(start, end, line));
            }
        }
        return lines.isEmpty() ? Lyrics.EMPTY : new Lyrics(List.copyOf(lines));
    }

    static String format(Lyrics lyrics) {
        StringBuilder sb = new StringBuilder();
        for (LyricLine l : lyrics.lines()) {
            long ms = l.startMillis();
            long minutes = ms / (MILLIS_PER_SECOND * SECONDS_PER_MINUTE);
            long seconds = (ms / MILLIS_PER_SECOND) % SECONDS_PER_MINUTE;
            // Centiseconds truncate, so 62505 ms is written as "[01:02.50]" and reads back as
            // 62500.
            long centis = (ms % MILLIS_PER_SECOND) / CENTIS_TO_MILLIS;
            sb.append(String.format(Locale.ROOT, FORMAT_LINE,
                    minutes, seconds, centis, l.text()));
        }
        return sb.toString();
    }

    private static long toMillis(Matcher m) {
        long minutes = Long.parseLong(m.group(1));
        long seconds = Long.parseLong(m.group(2));
        long fraction = 0;
        String f = m.group(3);
        if (f != null) {
            fraction = Long.parseLong(f);
            // One digit is tenths, two are hundredths.
            fraction = switch (f.length()) {
                case DECIS_DIGITS -> fraction * DECIS_TO_MILLIS;
                case CENTIS_DIGITS -> fraction * CENTIS_TO_MILLIS;
                default -> fraction;
            };
        }
        // "[01:02.5]", "[01:02.50]" and "[01:02.500]" all give 62500. Seconds are not
        // range-checked, so "[00:75]" gives 75000.
        return (minutes * SECONDS_PER_MINUTE + seconds) * MILLIS_PER_SECOND + fraction;
    }

    private static String clean(String text) {
        String s = text.strip();
        return s.length() > MAX_LINE_LENGTH ? s.substring(0, MAX_LINE_LENGTH) : s;
    }
}
