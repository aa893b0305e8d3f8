/*
 * Five severities, each with a numeric rank and a one-letter marker: atLeast compares ranks, and
 * parse maps text to a level with a caller-chosen fallback.
 */
package evo.systems.base.log;

import lombok.Getter;

/*
 * Log severities, ordered.
 */
@Getter
public enum LogLevel {

    TRACE(0, "T"), DEBUG(1, "D"), INFO(2, "I"), WARN(3, "W"), ERROR(4, "E");

    public static final LogLevel DEFAULT_CONSOLE = INFO;

    private final int severity;

    private final String marker;

    LogLevel(int severity, String marker) {
        this.severity = severity;
        this.marker = marker;
    }

    /**
     * The comparison is inclusive: WARN.atLeast(WARN) is true and INFO.atLeast(WARN) is false.
     */
    public boolean atLeast(LogLevel floor) {
        return severity >= floor.severity;
    }

    /**
     * Trims and ignores case, so " Debug" gives DEBUG, and null or unknown text returns the
     * fallback, which may itself be null.
     */
    public static LogLevel parse(String value, LogLevel fallback) {
        if (value == null) {
            return fallback;
        }
        String needle = value.trim();
        for (LogLevel level : values()) {
            if (level.name().equalsIgnoreCase(needle)) {
                return level;
            }
        }
        return fallback;
    }
}
