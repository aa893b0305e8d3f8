/*
 * Chat front end for the logging subsystem. The bare ".log" prints event counters, current levels
 * and the DiagnosticsReport summary. The greedy argument is either the dump keyword, which writes
 * DiagnosticsReport.render() to a timestamped file, or a level spec handed to
 * LogCategory.applyOverrides. describeLevels and categories format the current overrides and the
 * valid category keys for the replies.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.Evolution;
import evo.systems.base.comand.api.Command;
import evo.systems.base.log.DiagnosticsReport;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.log.LogLevel;
import evo.util.ChatUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.SharedSuggestionProvider;

/**
 * {@code .log} — on-demand diagnostics: {@link #status()} shows the summary and
 * levels, {@code dump} writes the full diagnostics file, and a
 * {@code <category>=<level>} spec changes the log levels.
 *
 * <p>Bug reporting lives in {@code .report <describe the bug>}.
 */
public class LogCommand extends Command {
    private static final String SPEC_ARG = "spec";
    private static final String DUMP_KEYWORD = "dump";
    private static final String DUMP_DIRECTORY = "diagnostics";
    private static final String DUMP_PREFIX = "diagnostics-";
    private static final String DUMP_SUFFIX = ".txt";
    private static final String DUMP_FAILURE = "diagnostics dump failed";

    public LogCommand() {
        super("log");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.executes(context -> {
            status();
            return 1;
        });

        // greedyString takes the rest of the line, spaces included. The trim drops surrounding
        // whitespace before the keyword comparison, so "dump " still matches.
        builder.then(arg(SPEC_ARG, StringArgumentType.greedyString()).executes(context -> {
            final String spec = context.getArgument(SPEC_ARG, String.class).trim();

            // The dump keyword is checked before level overrides.
            if (DUMP_KEYWORD.equalsIgnoreCase(spec)) {
                dump();
                return 1;
            }

            // A false return from applyOverrides is the only failure signal. The reply then lists
            // every category key as a hint.
            if (LogCategory.applyOverrides(spec)) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§aLog levels: §r" + describeLevels());
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cUse §r.log <category>=<level> §7— categories: " + categories());
            }

            return 1;
        }));
    }

    private static void status() {
        ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§bEvents §r" + EvoLog.captured()
                + " §7· §eWarnings §r" + EvoLog.warnings()
                + " §7· §cErrors §r" + EvoLog.errors());
        ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§7Levels: §r" + describeLevels());
        // The summary is split on newlines so each line becomes its own chat message carrying its
        // own §7 prefix.
        for (String line : DiagnosticsReport.summary().split("\n")) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§7" + line);
        }
        ChatUtil.displayMessage(ChatUtil.LogLevel.INFO,
                "§7.log <category>=<level> §8| §7.log dump §8| §7.report <bug>");
    }

    private static void dump() {
        try {
            // Files go under Evolution.DIRECTORY in a "diagnostics" folder; createDirectories does
            // nothing when the folder already exists.
            final Path dir = new File(Evolution.DIRECTORY, DUMP_DIRECTORY).toPath();
            Files.createDirectories(dir);
            // The name carries the current millisecond, e.g. diagnostics-<millis>.txt. Two dumps
            // in the same millisecond get the same name, and writeString's default options
            // truncate and overwrite the earlier file.
            final Path file = dir.resolve(DUMP_PREFIX + System.currentTimeMillis() + DUMP_SUFFIX);
            Files.writeString(file, DiagnosticsReport.render(), StandardCharsets.UTF_8);
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§aSaved §r" + file);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.GENERAL, DUMP_FAILURE, e);
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cCould not write the diagnostics dump");
        }
    }

    private static String describeLevels() {
        final String overrides = LogCategory.describeOverrides();
        // An empty override description means nothing is overridden, so the reply names the
        // default console level in lower case, e.g. "all info" if that default were INFO.
        return overrides.isEmpty() ? "all " + LogLevel.DEFAULT_CONSOLE.name().toLowerCase() : overrides;
    }

    private static String categories() {
        final StringBuilder names = new StringBuilder();
        for (LogCategory category : LogCategory.values()) {
            // A space goes before every name except the first, giving "a b c" with no trailing
            // separator.
            if (!names.isEmpty()) names.append(' ');
            names.append(category.key());
        }
        return names.toString();
    }
}
