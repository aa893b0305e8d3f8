/*
 * Drives the death-effects preview dummy from chat. The bare command calls spawnDummy(true), and
 * its message says the dummy dies after 1.5s. "spawn" calls spawnDummy(false), and "kill" removes
 * the dummy explicitly. All three report success unconditionally.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

/** {@code .deathfx} — spawn or kill the death-effects preview dummy. */
public class DeathFxCommand extends Command {
    public DeathFxCommand() {
        super("deathfx");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.executes(context -> {
            // The true flag is the only thing that separates this from the spawn subcommand; the
            // 1.5s in the message is not enforced in this class.
            DeathEffectsModule.INSTANCE.spawnDummy(true);
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Spawned dummy, dies in 1.5s");
            return 1;
        });

        // No check for an existing dummy is made here.
        builder.then(literal("spawn").executes(context -> {
            DeathEffectsModule.INSTANCE.spawnDummy(false);
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Spawned dummy");
            return 1;
        }));

        builder.then(literal("kill").executes(context -> {
            DeathEffectsModule.INSTANCE.killDummy();
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Killed dummy");
            return 1;
        }));
    }
}
