/*
 * Saves, loads and lists configs from chat through the ConfigManager held by Evolution. "save"
 * takes any name, quoted when it has spaces; "load" takes an existing config's name, completed by
 * ConfigArgument; "list" prints the stored configs.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.Evolution;
import evo.systems.base.comand.api.Command;
import evo.systems.base.comand.impl.args.ConfigArgument;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

public class ConfigCommand extends Command {
    private static final String NAME_ARG = "name";

    public ConfigCommand() {
        super("config");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal("save").then(arg(NAME_ARG, StringArgumentType.string()).executes(context -> {
            String name = context.getArgument(NAME_ARG, String.class);
            if (Evolution.getInstance().getConfigManager().saveConfig(name)) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Saved config " + name);
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "Could not save config " + name);
            }
            return 1;
        })));

        builder.then(literal("load").then(arg(NAME_ARG, ConfigArgument.create()).executes(context -> {
            String name = context.getArgument(NAME_ARG, String.class);
            if (Evolution.getInstance().getConfigManager().loadConfig(name)) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Loaded config " + name);
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "Could not load config " + name);
            }
            return 1;
        })));

        builder.then(literal("list").executes(context -> {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, Evolution.getInstance().getConfigManager().configNames().toString());
            return 1;
        }));
    }
}
