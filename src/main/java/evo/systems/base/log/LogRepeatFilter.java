/*
 * Keeps the running state of one issue: its count, latest message and trace, time span and highest
 * level, which snapshot copies into a LogIssue. admit also applies the console throttle. Every
 * method is synchronized on the instance, so concurrent occurrences of the same issue update it
 * one at a time.
 */
package evo.systems.base.log;

import java.util.Objects;

/*
 * Per distinct issue anti-spam. Within a window at most a fixed number of lines reach the
 * console; a changed message is admitted, while an identical one is admitted only a few times
 * in a row. {@link LogIssue} counts every occurrence regardless.
 */
final class LogRepeatFilter {

    /*
     * Admit verdict: suppressed. Non-negative verdicts carry the number of occurrences
     * suppressed since the last admitted one.
     */
    static final int SUPPRESSED = -1;

    /**
     * Windows are fixed rather than sliding: a new one starts at the first admit call made at
     * least 10 s after the current window began.
     */
    private static final long WINDOW_MILLIS = 10_000L;

    private static final int REPEAT_LIMIT = 3;

    private static final int WINDOW_LIMIT = 24;

    private final String fingerprint;
    private final LogCategory category;
    private final long firstMillis;

    private LogLevel peakLevel = LogLevel.TRACE;
    private String message;
    private String trace;
    private long lastMillis;
    private long occurrences;

    private String lastAdmittedMessage;
    private long windowStartMillis;
    private int windowEmitted;
    private int windowRepeats;
    private int pendingSuppressed;

    LogRepeatFilter(String fingerprint, LogCategory category, long nowMillis) {
        this.fingerprint = fingerprint;
        this.category = category;
        this.firstMillis = nowMillis;
        this.windowStartMillis = nowMillis;
    }

    /*
     * Records one occurrence and decides whether it reaches the console. On admit, returns the
     * number of occurrences suppressed since the last admitted one.
     */
    synchronized int admit(LogLevel level, String message, String trace, long nowMillis) {
        occurrences++;
        lastMillis = nowMillis;
        this.message = message;
        if (trace != null) {
            this.trace = trace;
        }
        // Because the check uses >=, the peak only rises or stays the same and never drops back to
        // a lower level.
        if (level.atLeast(peakLevel)) {
            peakLevel = level;
        }

        // pendingSuppressed is not cleared on reset, so lines suppressed in an earlier window are
        // still reported with the next admitted one.
        if (nowMillis - windowStartMillis >= WINDOW_MILLIS) {
            windowStartMillis = nowMillis;
            windowEmitted = 0;
            windowRepeats = 0;
        }

        boolean fresh = !Objects.equals(message, lastAdmittedMessage);
        // For example, the same message four times in one window gives admits with windowRepeats
        // 1, 2 and 3, then a suppression; a different message is admitted next and resets
        // windowRepeats to 1. No more than 24 lines per window are admitted, fresh or not.
        boolean admit = windowEmitted < WINDOW_LIMIT && (fresh || windowRepeats < REPEAT_LIMIT);
        if (!admit) {
            pendingSuppressed++;
            return SUPPRESSED;
        }
        windowRepeats = fresh ? 1 : windowRepeats + 1;
        windowEmitted++;
        lastAdmittedMessage = message;
        // A return of 0 means nothing was swallowed since the last admitted line.
        int swallowed = pendingSuppressed;
        pendingSuppressed = 0;
        return swallowed;
    }

    synchronized LogIssue snapshot() {
        return new LogIssue(fingerprint, category, peakLevel, message, trace,
                firstMillis, lastMillis, occurrences);
    }
}
