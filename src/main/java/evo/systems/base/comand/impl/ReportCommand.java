/*
 * Forwards a bug description to BugReportClient.submit. The bare command only prints usage, and
 * everything after the command name is passed on as the message.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.report.BugReportClient;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

/**
 * {@code .report <describe the bug>} — hands the description to
 * {@link BugReportClient} for submission.
 */
public class ReportCommand extends Command {
    private static final String MESSAGE_ARG = "message";

    public ReportCommand() {
        super("report");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        // Nothing is submitted without an argument. What happens to latest.log is up to
        // BugReportClient, not this class.
        builder.executes(context -> {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§6Usage: §r.report <describe the bug>");
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§7Sends your description and latest.log straight to the developers.");
            return 1;
        });

        // greedyString keeps spaces, so the whole sentence arrives as one message. It is passed on
        // untrimmed and with no length check here.
        builder.then(arg(MESSAGE_ARG, StringArgumentType.greedyString()).executes(context -> {
            BugReportClient.submit(context.getArgument(MESSAGE_ARG, String.class));
            return 1;
        }));
    }
}
