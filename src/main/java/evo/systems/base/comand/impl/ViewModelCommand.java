/*
 * Registers the viewmodel command with one reset subcommand that calls resetLayout on the
 * ViewModel module.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

public final class ViewModelCommand extends Command {
    public ViewModelCommand() {
        super("viewmodel");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal("reset").executes(context -> {
            ViewModelModule.INSTANCE.resetLayout();
            // The confirmation is printed unconditionally once resetLayout returns.
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "ViewModel hands reset");
            return 1;
        }));
    }
}
