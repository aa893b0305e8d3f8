/*
 * Enum of log categories, each holding its own mutable console threshold that starts at
 * LogLevel.DEFAULT_CONSOLE. A static initializer passes the evovis.log system property to
 * applyOverrides when the enum is first loaded. logsToConsole then compares a line's level against
 * that category's threshold, and describeOverrides reports the thresholds that differ from the
 * default.
 */
package evo.systems.base.log;

import java.util.Locale;

/*
 * Every log line is filed under a category, and each category has its own console level,
 * which can be set through the "-Devovis.log" system property.
 */
public enum LogCategory {

    GENERAL, MODULE, RENDER, SHADER, GUI, CONFIG, STORAGE, COSMETIC, MEDIA,
    NETWORK, AUTH, SOCIAL, UPDATE, COMPAT, SECURITY;

    private static final String OVERRIDE_PROPERTY = "evovis.log";
    private static final String ENTRY_SEPARATOR = ",";
    private static final String VALUE_SEPARATOR = "=";
    private static final String OVERRIDE_SEPARATOR = " ";
    private static final String EMPTY = "";

    /**
     * The field is volatile so a threshold changed on one thread is seen by logging threads
     * without locking.
     */
    private volatile LogLevel consoleLevel = LogLevel.DEFAULT_CONSOLE;

    static {
        // Enum constants are created before this block runs, so the overrides have fields to
        // write; a missing property gives an empty string, which applyOverrides ignores.
        applyOverrides(System.getProperty(OVERRIDE_PROPERTY, EMPTY));
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public LogLevel consoleLevel() {
        return consoleLevel;
    }

    public void consoleLevel(LogLevel level) {
        // A null level is ignored, and the previous threshold stays.
        if (level != null) {
            consoleLevel = level;
        }
    }

    public boolean logsToConsole(LogLevel level) {
        return level.atLeast(consoleLevel);
    }

    public static LogCategory find(String key) {
        if (key == null) {
            return null;
        }
        // Matching trims and ignores case, so " Render " finds RENDER, and no match returns null.
        String needle = key.trim();
        for (LogCategory category : values()) {
            if (category.name().equalsIgnoreCase(needle)) {
                return category;
            }
        }
        return null;
    }

    /*
     * Applies {@code category=level} pairs, comma separated. A bare level sets every
     * category, e.g. {@code -Devovis.log=warn}.
     */
    public static boolean applyOverrides(String spec) {
        if (spec == null || spec.isBlank()) {
            return false;
        }
        boolean applied = false;
        for (String part : spec.split(ENTRY_SEPARATOR)) {
            String token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            // Entries apply left to right: "warn,render=debug" sets every category to WARN and
            // then RENDER to DEBUG, while "render=debug,warn" leaves all of them at WARN.
            int split = token.indexOf(VALUE_SEPARATOR);
            if (split < 0) {
                LogLevel level = LogLevel.parse(token, null);
                if (level != null) {
                    for (LogCategory category : values()) {
                        category.consoleLevel = level;
                    }
                    applied = true;
                }
                continue;
            }
            LogCategory category = find(token.substring(0, split));
            // An unknown category or level skips the pair silently, and the method returns true
            // only if at least one entry took effect.
            LogLevel level = LogLevel.parse(token.substring(split + 1), null);
            if (category != null && level != null) {
                category.consoleLevel = level;
                applied = true;
            }
        }
        return applied;
    }

    public static String describeOverrides() {
        StringBuilder active = new StringBuilder();
        for (LogCategory category : values()) {
            // Only thresholds that differ from the default are listed, so a category explicitly
            // set to INFO does not appear; output looks like "render=debug network=warn".
            if (category.consoleLevel != LogLevel.DEFAULT_CONSOLE) {
                if (!active.isEmpty()) {
                    active.append(OVERRIDE_SEPARATOR);
                }
                active.append(category.key()).append(VALUE_SEPARATOR)
                        .append(category.consoleLevel.name().toLowerCase(Locale.ROOT));
            }
        }
        return active.toString();
    }
}
