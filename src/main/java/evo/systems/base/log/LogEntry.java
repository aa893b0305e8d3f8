package evo.systems.base.log;

/*
 * One line emitted through {@link EvoLog}.
 */
public record LogEntry(
        long timestampMillis,
        LogCategory category,
        LogLevel level,
        String thread,
        String message,
        String fingerprint) {
}
