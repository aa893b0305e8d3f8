/*
 * Turns a millisecond count into a minutes:seconds label, dropping partial seconds.
 */
package evo.systems.base.media;

/**
 * Formatting for playback times shown beside the bar.
 */
public final class TimeFormat {

    private static final long MILLIS_PER_SECOND = 1_000L;
    private static final long SECONDS_PER_MINUTE = 60L;

    /** Two-digit second fields pad with a leading zero, so anything below this needs it. */
    private static final int PADDED_SECONDS_LIMIT = 10;

    private static final String SEPARATOR = ":";
    private static final String MINUTE_PAD = "0";

    private TimeFormat() {
    }

    /**
     * Renders {@code millis} as {@code m:ss}. Negative input reads as zero.
     */
    public static String format(long millis) {
        long totalSeconds = Math.max(0, millis) / MILLIS_PER_SECOND;
        long minutes = totalSeconds / SECONDS_PER_MINUTE;
        long seconds = totalSeconds % SECONDS_PER_MINUTE;
        // For 65,432 ms, 65 s gives minutes 1 and seconds 5, padded to "1:05"; an hour gives
        // "60:00" because minutes never roll over into hours.
        String secondField = seconds < PADDED_SECONDS_LIMIT
                ? MINUTE_PAD + seconds
                : String.valueOf(seconds);
        return minutes + SEPARATOR + secondField;
    }
}
