/*
 * Routes every log call in the mod through one path that filters by level, groups repeats, keeps
 * records in memory and forwards them to the console. Each public overload formats its message and
 * calls log. log checks isEnabled, counts warnings and errors, then hashes category, template and
 * error origin into a signature. That signature selects a shared LogRepeatFilter, which decides
 * whether the record is dropped or shown with a repeat count. Admitted records go to the bounded
 * ring and, when the category allows it, to slf4j. The filters also feed issues() for
 * DiagnosticsReport. All state is static and shared across threads, and install hooks uncaught
 * exceptions once.
 */
package evo.systems.base.log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Structured diagnostics facade for the whole mod. Every system logs tagged by
 * {@link LogCategory}; records land in a bounded in-memory ring and, when the
 * category logs that level to the console, in the console too.
 *
 * <p>Arguments use the slf4j {@code {}} convention and are stringified only
 * after the enabled check passes.
 */
public final class EvoLog {

    /**
     * Console output goes through the single slf4j logger named "EvoVis".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("EvoVis");

    /**
     * Minimum level kept in the in-memory ring, independent of the console
     * verbosity of a category.
     */
    private static final LogLevel CAPTURE_LEVEL = LogLevel.DEBUG;

    /**
     * Capacity handed to LogRing; captured() counts every record ever added while retained()
     * reports the ring's current size.
     */
    private static final int RING_CAPACITY = 384;
    /**
     * New signatures get a filter only while the map holds fewer than this many; later unseen
     * signatures are logged without dedup or issue tracking.
     */
    private static final int SIGNAL_LIMIT = 256;

    private static final String PLACEHOLDER = "{}";
    private static final String NULL_ARGUMENT = "null";
    private static final String CATEGORY_OPEN = "[";
    private static final String CATEGORY_CLOSE = "] ";
    private static final String SUPPRESSED_OPEN = " (+";
    private static final String SUPPRESSED_CLOSE = " repeated)";
    private static final String FINGERPRINT_PREFIX = "EVO-";
    /**
     * The hash keeps its low 24 bits, so signatures range over 0 to 0xFFFFFF and fit six hex
     * digits.
     */
    private static final int FINGERPRINT_MASK = 0xFFFFFF;
    private static final int FINGERPRINT_DIGITS = 6;
    private static final char FINGERPRINT_PAD = '0';
    private static final int HASH_SEED = 17;
    private static final int HASH_FACTOR = 31;

    private static final String GUARD_TEMPLATE = "{} failed";
    private static final String UNCAUGHT_TEMPLATE = "uncaught exception on thread {}";

    private static final LogRing RING = new LogRing(RING_CAPACITY);
    /**
     * Keyed by the masked signature; two inputs that hash to the same 24 bits share one filter and
     * one fingerprint.
     */
    private static final Map<Integer, LogRepeatFilter> SIGNALS = new ConcurrentHashMap<>();
    private static final AtomicLong WARNINGS = new AtomicLong();
    private static final AtomicLong ERRORS = new AtomicLong();

    /**
     * Set when the class initialises; every offset in the report is measured from this value.
     */
    private static final long START_MILLIS = System.currentTimeMillis();

    private static volatile boolean installed;

    private EvoLog() {
    }

    /**
     * Installs the uncaught-exception handler, {@link LogState} and
     * {@link ExitTracer}. Idempotent.
     */
    public static synchronized void install() {
        // synchronized plus the flag set before any hooks are installed makes a second call return
        // without chaining the handler twice.
        if (installed) {
            return;
        }
        installed = true;
        // The earlier default handler is kept and called after logging, so existing
        // uncaught-exception handling still runs.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Passing the Throwable last picks the template-argument-error overload, so the thread
            // name fills {} and the error is attached for its stack and signature.
            error(LogCategory.GENERAL, UNCAUGHT_TEMPLATE, thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
        LogState.install();
        ExitTracer.install();
    }

    /**
     * Whether {@code level} is kept for {@code category}, either in the ring
     * or on the console.
     */
    public static boolean isEnabled(LogCategory category, LogLevel level) {
        // DEBUG and above always pass for the ring; a lower level passes only when the category
        // logs it to the console.
        return level.atLeast(CAPTURE_LEVEL) || category.logsToConsole(level);
    }

    // -- trace

    public static void trace(LogCategory category, String message) {
        // The plain message doubles as the template, so its full text goes into the signature and
        // messages with different text become separate issues.
        log(category, LogLevel.TRACE, message, message, null);
    }

    public static void trace(LogCategory category, String template, Object argument) {
        // Checking first means the argument's toString runs only when the record will be kept.
        if (isEnabled(category, LogLevel.TRACE)) {
            String message = format(template, argument);
            log(category, LogLevel.TRACE, template, message, null);
        }
    }

    public static void trace(LogCategory category, String template, Object first, Object second) {
        if (isEnabled(category, LogLevel.TRACE)) {
            String message = format(template, first, second);
            log(category, LogLevel.TRACE, template, message, null);
        }
    }

    // -- debug

    public static void debug(LogCategory category, String message) {
        log(category, LogLevel.DEBUG, message, message, null);
    }

    public static void debug(LogCategory category, String template, Object argument) {
        if (isEnabled(category, LogLevel.DEBUG)) {
            String message = format(template, argument);
            log(category, LogLevel.DEBUG, template, message, null);
        }
    }

    public static void debug(LogCategory category, String template, Object first, Object second) {
        if (isEnabled(category, LogLevel.DEBUG)) {
            String message = format(template, first, second);
            log(category, LogLevel.DEBUG, template, message, null);
        }
    }

    // -- info

    public static void info(LogCategory category, String message) {
        log(category, LogLevel.INFO, message, message, null);
    }

    public static void info(LogCategory category, String template, Object argument) {
        if (isEnabled(category, LogLevel.INFO)) {
            String message = format(template, argument);
            log(category, LogLevel.INFO, template, message, null);
        }
    }

    public static void info(LogCategory category, String template, Object first, Object second) {
        if (isEnabled(category, LogLevel.INFO)) {
            String message = format(template, first, second);
            log(category, LogLevel.INFO, template, message, null);
        }
    }

    // -- warn

    public static void warn(LogCategory category, String message) {
        log(category, LogLevel.WARN, message, message, null);
    }

    public static void warn(LogCategory category, String template, Object argument) {
        // WARN and ERROR overloads format without a check; log still applies isEnabled before
        // storing anything.
        String message = format(template, argument);
        log(category, LogLevel.WARN, template, message, null);
    }

    public static void warn(LogCategory category, String template, Object first, Object second) {
        String message = format(template, first, second);
        log(category, LogLevel.WARN, template, message, null);
    }

    public static void warn(LogCategory category, String message, Throwable error) {
        // With an error, its class name and StackSummarizer origin also go into the signature.
        log(category, LogLevel.WARN, message, message, error);
    }

    public static void warn(LogCategory category, String template, Object argument, Throwable error) {
        String message = format(template, argument);
        log(category, LogLevel.WARN, template, message, error);
    }

    // -- error

    public static void error(LogCategory category, String message) {
        log(category, LogLevel.ERROR, message, message, null);
    }

    public static void error(LogCategory category, String template, Object argument) {
        String message = format(template, argument);
        log(category, LogLevel.ERROR, template, message, null);
    }

    public static void error(LogCategory category, String template, Object first, Object second) {
        String message = format(template, first, second);
        log(category, LogLevel.ERROR, template, message, null);
    }

    public static void error(LogCategory category, String message, Throwable error) {
        log(category, LogLevel.ERROR, message, message, error);
    }

    public static void error(LogCategory category, String template, Object argument, Throwable error) {
        String message = format(template, argument);
        log(category, LogLevel.ERROR, template, message, error);
    }

    /**
     * Runs {@code action}; if it throws (anything except a fatal
     * {@link VirtualMachineError}), logs an ERROR and returns {@code false}
     * instead of propagating.
     */
    public static boolean run(LogCategory category, String name, Runnable action) {
        // A null action returns false without logging anything.
        if (action == null) {
            return false;
        }
        try {
            action.run();
            return true;
        } catch (Throwable error) {
            // VirtualMachineError, such as OutOfMemoryError, is rethrown instead of being logged
            // and swallowed.
            if (error instanceof VirtualMachineError fatal) {
                throw fatal;
            }
            // The name fills the "{} failed" template and the error is attached.
            error(category, GUARD_TEMPLATE, name, error);
            return false;
        }
    }

    // -- inspection -----------------------------------------------------------------------

    /** Most recent captured records. */
    public static List<LogEntry> recent(int limit) {
        return RING.snapshot(limit);
    }

    /**
     * Deduplicated issues at or above {@code minimum}, most severe first,
     * newest first within a severity.
     */
    public static List<LogIssue> issues(LogLevel minimum) {
        List<LogIssue> result = new ArrayList<>();
        // Takes one snapshot per filter and keeps those whose level is at least the minimum.
        for (LogRepeatFilter filter : SIGNALS.values()) {
            LogIssue issue = filter.snapshot();
            if (issue.level().atLeast(minimum)) {
                result.add(issue);
            }
        }
        // reversed() applies to the whole chain, so both keys descend: higher severity comes
        // first, and a later lastMillis comes first within a severity.
        result.sort(Comparator
                .comparingInt((LogIssue issue) -> issue.level().getSeverity())
                .thenComparingLong(LogIssue::lastMillis)
                .reversed());
        return result;
    }

    public static long startMillis() {
        return START_MILLIS;
    }

    public static long captured() {
        return RING.total();
    }

    public static int retained() {
        return RING.size();
    }

    public static long warnings() {
        return WARNINGS.get();
    }

    public static long errors() {
        return ERRORS.get();
    }

    public static int signals() {
        return SIGNALS.size();
    }

    // -- core

    private static void log(LogCategory category, LogLevel level, String template,
                            String message, Throwable error) {
        // The return happens before the counters, so discarded levels never count as warnings or
        // errors.
        if (!isEnabled(category, level)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Counted before the repeat filter runs, so records the filter drops still raise these
        // totals.
        if (level == LogLevel.WARN) {
            WARNINGS.incrementAndGet();
        } else if (level == LogLevel.ERROR) {
            ERRORS.incrementAndGet();
        }

        String stack = StackSummarizer.summarize(error);
        // The same category, template, error class and error origin always give the same
        // signature. String hash codes are fixed by the language, so fingerprints repeat across
        // sessions.
        int signature = hash(category, template, error);
        LogRepeatFilter filter = SIGNALS.get(signature);
        // Looks up first and creates a filter only while under the limit; once the map is full, an
        // unseen signature leaves the filter null.
        if (filter == null && SIGNALS.size() < SIGNAL_LIMIT) {
            filter = SIGNALS.computeIfAbsent(signature,
                    hash -> new LogRepeatFilter(fingerprint(hash), category, now));
        }
        // -1 drops the record; otherwise the count of repeats suppressed since the last shown one
        int suppressed = filter == null ? 0 : filter.admit(level, message, stack, now);
        // With no filter, suppressed is 0, so the record is always kept.
        if (suppressed == -1) {
            return;
        }
        // With 3 suppressed repeats the text becomes "message (+3 repeated)".
        String shown = suppressed == 0 ? message : message + SUPPRESSED_OPEN + suppressed + SUPPRESSED_CLOSE;
        // Derived from the same signature the filter was created with, so ring, console and issue
        // views show one code.
        String code = fingerprint(signature);

        // The ring takes only DEBUG and above, while console output is decided per category, so a
        // TRACE record can reach the console without entering the ring.
        if (level.atLeast(CAPTURE_LEVEL)) {
            RING.add(new LogEntry(now, category, level, Thread.currentThread().getName(),
                    shown, code));
        }
        if (category.logsToConsole(level)) {
            console(category, level, code, shown, error);
        }
    }

    private static void console(LogCategory category, LogLevel level, String code,
                                String message, Throwable error) {
        // The fingerprint is followed directly by the bracketed category key, with no space
        // between them.
        String line = code + CATEGORY_OPEN + category.key() + CATEGORY_CLOSE + message;
        // Each level maps to the matching slf4j method; any other level produces no console
        // output.
        switch (level) {
            case TRACE -> {
                if (error == null) LOGGER.trace(line); else LOGGER.trace(line, error);
            }
            case DEBUG -> {
                if (error == null) LOGGER.debug(line); else LOGGER.debug(line, error);
            }
            case INFO -> {
                if (error == null) LOGGER.info(line); else LOGGER.info(line, error);
            }
            case WARN -> {
                if (error == null) LOGGER.warn(line); else LOGGER.warn(line, error);
            }
            case ERROR -> {
                if (error == null) LOGGER.error(line); else LOGGER.error(line, error);
            }
            default -> {
            }
        }
    }

    private static int hash(LogCategory category, String template, Throwable error) {
        int value = HASH_SEED;
        // Each part is folded in as value * 31 + hash, so the order of category, template, error
        // class and origin affects the result.
        value = value * HASH_FACTOR + category.name().hashCode();
        value = value * HASH_FACTOR + (template == null ? 0 : template.hashCode());
        if (error != null) {
            value = value * HASH_FACTOR + error.getClass().getName().hashCode();
            value = value * HASH_FACTOR + StackSummarizer.origin(error).hashCode();
        }
        // The mask also drops the sign bit, so the signature is never negative.
        return value & FINGERPRINT_MASK;
    }

    private static String fingerprint(int signature) {
        // For example, signature 0xAB becomes "AB", is padded to six digits and yields
        // "EVO-0000AB".
        String digits = Integer.toHexString(signature).toUpperCase(Locale.ROOT);
        StringBuilder code = new StringBuilder(FINGERPRINT_PREFIX);
        for (int index = digits.length(); index < FINGERPRINT_DIGITS; index++) {
            code.append(FINGERPRINT_PAD);
        }
        code.append(digits);
        return code.toString();
    }

    // -- slf4j-style {} formatting -------------------------------------------------------------

    private static String format(String template, Object argument) {
        // A null template formats to the text "null" and the arguments are ignored.
        if (template == null) {
            return NULL_ARGUMENT;
        }
        // Only the first {} is replaced; a template without one returns unchanged and the argument
        // is dropped.
        int marker = template.indexOf(PLACEHOLDER);
        if (marker < 0) {
            return template;
        }
        return template.substring(0, marker) + text(argument)
                + template.substring(marker + PLACEHOLDER.length());
    }

    private static String format(String template, Object first, Object second) {
        if (template == null) {
            return NULL_ARGUMENT;
        }
        int marker = template.indexOf(PLACEHOLDER);
        if (marker < 0) {
            return template;
        }
        // The first argument fills the first {} and the rest of the template is formatted with the
        // second, so "a {} b {}" with 1 and 2 gives "a 1 b 2". If there is only one {}, the second
        // argument is dropped.
        return template.substring(0, marker) + text(first)
                + format(template.substring(marker + PLACEHOLDER.length()), second);
    }

    private static String text(Object argument) {
        if (argument == null) {
            return NULL_ARGUMENT;
        }
        // A Throwable used as a template argument prints only its simple class name, such as
        // "IllegalStateException", not its message.
        if (argument instanceof Throwable error) {
            return error.getClass().getSimpleName();
        }
        return String.valueOf(argument);
    }
}
