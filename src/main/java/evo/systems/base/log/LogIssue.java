package evo.systems.base.log;

/*
 * A distinct problem and how often it has fired.
 */
public record LogIssue(
        String fingerprint,
        LogCategory category,
        LogLevel level,
        String message,
        String trace,
        long firstMillis,
        long lastMillis,
        long occurrences) {
}
