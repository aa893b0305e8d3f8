/*
 * Chat front end for DummyPlayerManager. The bare form, "kill" and "remove" each call the
 * manager's singleton and use the boolean it returns to choose between a success message and a
 * warning. Every branch returns 1, so Brigadier counts even a refused request as a completed
 * command.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.training.DummyPlayerManager;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

/**
 * {@code .fakeplayer} — spawns a fake player to test against.
 * Subcommands kill / remove the fake player.
 */
public class FakePlayerCommand extends Command {
    public FakePlayerCommand() {
        super("fakeplayer");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.executes(context -> {
            // A false result is always reported as "no world", whatever the manager's actual
            // reason.
            if (DummyPlayerManager.getInstance().spawn()) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Fake player spawned, hit it to test");
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "Cannot spawn: no world");
            }
            return 1;
        });

        builder.then(literal("kill").executes(context -> {
            // Kill and remove are separate manager calls. Their messages show that kill fails when
            // no living fake player exists, and remove fails when there is no fake player at all.
            if (DummyPlayerManager.getInstance().kill()) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Fake player killed");
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "No living fake player");
            }
            return 1;
        }));

        builder.then(literal("remove").executes(context -> {
            if (DummyPlayerManager.getInstance().despawn()) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Fake player removed");
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "No fake player to remove");
            }
            return 1;
        }));
    }
}
