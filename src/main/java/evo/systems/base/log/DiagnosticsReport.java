/*
 * Builds the plain-text diagnostics report and a short issue summary from what EvoLog has
 * captured, plus a live snapshot of client and module state. render appends four sections to one
 * StringBuilder in a fixed order: header counters, deduplicated issues, recent timeline and
 * current state. summary reads the same WARN-and-above issue list but keeps only the top few, one
 * line each. Every time shown is an offset from EvoLog.startMillis, formatted by elapsed. Nothing
 * is cached, so each call reflects the log as it is at that moment.
 */
package evo.systems.base.log;

import evo.Evolution;
import evo.systems.base.modules.ModuleManager;
import evo.util.BuildInfo;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Assembles the full diagnostics report and a short summary of the logged
 * issues.
 */
public final class DiagnosticsReport {

    /**
     * Passed to EvoLog.recent, so the timeline shows at most 200 entries even when the ring holds
     * more.
     */
    private static final int TIMELINE_LIMIT = 200;
    /**
     * The full report lists at most 15 issues; the summary uses the smaller SUMMARY_ISSUE_LIMIT of
     * 3.
     */
    private static final int ISSUE_LIMIT = 15;
    private static final int SUMMARY_ISSUE_LIMIT = 3;
    /**
     * Flattened messages longer than this are cut to 140 characters plus one ellipsis character,
     * so a summary message is at most 141 characters.
     */
    private static final int SUMMARY_MESSAGE_LIMIT = 140;
    /**
     * Binary megabyte used for integer division; for example, 536870912 bytes becomes 512.
     */
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long MINUTES_PER_HOUR = 60L;

    private static final String TITLE = "EvoVis diagnostics";
    private static final String ISSUES_HEADER = "-- issues --";
    private static final String TIMELINE_HEADER = "-- timeline --";
    private static final String STATE_HEADER = "-- state --";
    private static final String NO_ISSUES = "none";

    private static final String NEW_LINE = "\n";
    private static final String SPACE = " ";
    /**
     * Separator between fields on one line: a space, a middle dot and a space.
     */
    private static final String DOT = " \u00b7 ";
    private static final String INDENT = "    ";
    private static final String THREAD_OPEN = " [";
    private static final String THREAD_CLOSE = "] ";
    private static final String COUNT_PREFIX = " x";
    private static final String FIRST_PREFIX = " first ";
    private static final String LAST_PREFIX = " last ";
    private static final String UPTIME_PREFIX = "uptime ";
    private static final String CAPTURED_PREFIX = "events ";
    private static final String CAPTURED_SEPARATOR = " captured / ";
    private static final String CAPTURED_SUFFIX = " kept";
    private static final String WARNINGS_PREFIX = "warnings ";
    private static final String ERRORS_PREFIX = "errors ";
    private static final String SIGNALS_PREFIX = "signals ";
    private static final String OVERRIDES_PREFIX = "log levels: ";
    private static final String MODULES_PREFIX = "modules: ";
    private static final String SCREEN_PREFIX = "screen: ";
    private static final String WORLD_PREFIX = "world: ";
    private static final String PLAYERS_PREFIX = "players ";
    private static final String FPS_PREFIX = "fps ";
    private static final String MEMORY_PREFIX = "memory ";
    private static final String MEMORY_SEPARATOR = "/";
    private static final String MEMORY_SUFFIX = " MB";
    private static final String NO_WORLD = "not loaded";
    private static final String NO_MODULES = "none";
    private static final String UNAVAILABLE = "unavailable";

    /**
     * Zero-padded hours, minutes, seconds and milliseconds; %02d is only a minimum width, so 100
     * or more hours prints three digits.
     */
    private static final String TIME_FORMAT = "%02d:%02d:%02d.%03d";
    private static final String STATE_FAILURE = "state unavailable: ";
    private static final String ELLIPSIS = "\u2026";
    private static final String MODULE_SEPARATOR = ", ";

    private DiagnosticsReport() {
    }

    /**
     * Full diagnostics report.
     */
    public static String render() {
        StringBuilder report = new StringBuilder();
        // State comes last and catches its own failures, so a broken client lookup can only spoil
        // the final section and never the counters, issues or timeline written before it.
        appendHeader(report);
        appendIssues(report);
        appendTimeline(report);
        appendState(report);
        return report.toString();
    }

    /**
     * One-line-per-issue summary, ranked by severity then recency.
     * {@link #NO_ISSUES} when nothing at or above WARN was captured.
     */
    public static String summary() {
        // EvoLog.issues already sorts most severe first and newest first within a level, so taking
        // the first entries gives the top issues.
        List<LogIssue> issues = EvoLog.issues(LogLevel.WARN);
        if (issues.isEmpty()) {
            return NO_ISSUES;
        }
        StringBuilder summary = new StringBuilder();
        // With 7 issues this shows 3; with 2 it shows both.
        int shown = Math.min(SUMMARY_ISSUE_LIMIT, issues.size());
        for (int index = 0; index < shown; index++) {
            LogIssue issue = issues.get(index);
            // Newlines go only between issues, so the result has no trailing newline.
            if (index > 0) {
                summary.append(NEW_LINE);
            }
            // Each line holds the fingerprint, level name, category key, "x" and the occurrence
            // count, then the dot separator and the shortened message.
            summary.append(issue.fingerprint())
                    .append(SPACE).append(issue.level().name())
                    .append(SPACE).append(issue.category().key())
                    .append(COUNT_PREFIX).append(issue.occurrences())
                    .append(DOT).append(shorten(issue.message()));
        }
        return summary.toString();
    }

    private static void appendHeader(StringBuilder report) {
        // Uptime counts from when EvoLog's class was initialised, not from when this report is
        // built.
        long uptime = System.currentTimeMillis() - EvoLog.startMillis();
        report.append(TITLE).append(DOT).append(BuildInfo.label()).append(NEW_LINE);
        // Captured is every entry ever added to the ring and retained is what it holds now; the
        // gap between them is the number of entries it no longer holds.
        report.append(UPTIME_PREFIX).append(elapsed(uptime))
                .append(DOT)
                .append(CAPTURED_PREFIX).append(EvoLog.captured()).append(CAPTURED_SEPARATOR)
                .append(EvoLog.retained()).append(CAPTURED_SUFFIX)
                .append(DOT)
                .append(SIGNALS_PREFIX).append(EvoLog.signals())
                .append(DOT)
                .append(WARNINGS_PREFIX).append(EvoLog.warnings())
                .append(DOT)
                .append(ERRORS_PREFIX).append(EvoLog.errors())
                .append(NEW_LINE);
        String overrides = LogCategory.describeOverrides();
        // The log-levels line appears only when describeOverrides returns a non-empty string.
        if (!overrides.isEmpty()) {
            report.append(OVERRIDES_PREFIX).append(overrides).append(NEW_LINE);
        }
    }

    private static void appendIssues(StringBuilder report) {
        report.append(NEW_LINE).append(ISSUES_HEADER).append(NEW_LINE);
        // Uses the same WARN threshold as summary, so both views rank the same issues.
        List<LogIssue> issues = EvoLog.issues(LogLevel.WARN);
        if (issues.isEmpty()) {
            report.append(NO_ISSUES).append(NEW_LINE);
            return;
        }
        int shown = Math.min(ISSUE_LIMIT, issues.size());
        for (int index = 0; index < shown; index++) {
            LogIssue issue = issues.get(index);
            // First and last are offsets from session start; elapsed turns any negative offset
            // into zero.
            report.append(issue.fingerprint())
                    .append(SPACE).append(issue.level().name())
                    .append(SPACE).append(issue.category().key())
                    .append(COUNT_PREFIX).append(issue.occurrences())
                    .append(FIRST_PREFIX).append(elapsed(issue.firstMillis() - EvoLog.startMillis()))
                    .append(LAST_PREFIX).append(elapsed(issue.lastMillis() - EvoLog.startMillis()))
                    .append(NEW_LINE);
            report.append(INDENT).append(issue.message()).append(NEW_LINE);
            // The second indented line appears only when the issue carries a trace.
            if (issue.trace() != null) {
                report.append(INDENT).append(issue.trace()).append(NEW_LINE);
            }
        }
    }

    private static void appendTimeline(StringBuilder report) {
        report.append(NEW_LINE).append(TIMELINE_HEADER).append(NEW_LINE);
        // Each timeline line holds the elapsed offset, level marker, category key, the thread name
        // in brackets and the message.
        for (LogEntry entry : EvoLog.recent(TIMELINE_LIMIT)) {
            long offset = entry.timestampMillis() - EvoLog.startMillis();
            report.append(elapsed(offset))
                    .append(SPACE).append(entry.level().getMarker())
                    .append(SPACE).append(entry.category().key())
                    .append(THREAD_OPEN).append(entry.thread()).append(THREAD_CLOSE)
                    .append(entry.message())
                    .append(NEW_LINE);
        }
    }

    private static void appendState(StringBuilder report) {
        report.append(NEW_LINE).append(STATE_HEADER).append(NEW_LINE);
        // Any Throwable thrown while gathering state is turned into one "state unavailable" line
        // that holds the error's toString; lines appended before the failure stay in the report.
        try {
            report.append(MODULES_PREFIX).append(enabledModules()).append(NEW_LINE);
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel world = minecraft.level;
            LocalPlayer player = minecraft.player;
            report.append(SCREEN_PREFIX).append(LogState.currentScreen())
                    .append(DOT).append(WORLD_PREFIX)
                    .append(world == null ? NO_WORLD : world.dimension().identifier().toString())
                    .append(DOT).append(PLAYERS_PREFIX).append(world == null ? 0 : world.players().size())
                    .append(DOT).append(FPS_PREFIX).append(minecraft.getFps())
                    .append(NEW_LINE);
            Runtime runtime = Runtime.getRuntime();
            // Used heap is allocated minus free. Integer division truncates, so 1.9 MB reports as
            // 1.
            long used = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE;
            long max = runtime.maxMemory() / BYTES_PER_MEGABYTE;
            report.append(MEMORY_PREFIX)
                    .append(used).append(MEMORY_SEPARATOR).append(max).append(MEMORY_SUFFIX)
                    .append(player == null ? SPACE : DOT + player.getScoreboardName())
                    .append(NEW_LINE);
        } catch (Throwable error) {
            report.append(STATE_FAILURE).append(error).append(NEW_LINE);
        }
    }

    private static String enabledModules() {
        Evolution evolution = Evolution.getInstance();
        // A missing Evolution instance or module manager reports "unavailable", which differs from
        // "none": the manager is present but no module is enabled.
        ModuleManager modules = evolution == null ? null : evolution.getModuleManager();
        if (modules == null) {
            return UNAVAILABLE;
        }
        StringBuilder names = new StringBuilder();
        for (evo.systems.base.modules.Module module : modules.getModules()) {
            if (module.isEnabled()) {
                // The separator goes only before the second and later names, giving "a, b, c".
                if (!names.isEmpty()) {
                    names.append(MODULE_SEPARATOR);
                }
                names.append(module.getName());
            }
        }
        return names.isEmpty() ? NO_MODULES : names.toString();
    }

    private static String shorten(String message) {
        // A null message is shown as "none", reusing the NO_ISSUES text.
        if (message == null) {
            return NO_ISSUES;
        }
        // Only "\n" is replaced, so each issue stays on one summary line; carriage returns are
        // kept.
        String flat = message.replace(NEW_LINE, SPACE);
        // A 200-character message becomes its first 140 characters followed by the ellipsis.
        return flat.length() <= SUMMARY_MESSAGE_LIMIT
                ? flat
                : flat.substring(0, SUMMARY_MESSAGE_LIMIT) + ELLIPSIS;
    }

    /**
     * Session-relative timestamp as hours, minutes, seconds and millis.
     */
    private static String elapsed(long millis) {
        // Negative offsets clamp to zero. For example, 3723004 ms gives 3723 s, which prints as
        // hours 1, minutes 62 % 60 = 2, seconds 3 and millis 4: "01:02:03.004".
        long total = Math.max(0, millis);
        long seconds = total / MILLIS_PER_SECOND;
        return TIME_FORMAT.formatted(
                seconds / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR),
                seconds / SECONDS_PER_MINUTE % MINUTES_PER_HOUR,
                seconds % SECONDS_PER_MINUTE,
                total % MILLIS_PER_SECOND);
    }
}
