/*
 * Maps the watch command onto WatchTogetherService. It offers stop, pause, resume and leave
 * literals, a bounded seek, a join with player suggestions, and a bare link that starts playback.
 * Every action passes through run, which refuses it with a warning while the GuiPresence module is
 * disabled.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.media.watch.WatchTogetherService;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

public class WatchCommand extends Command {
    private static final String LINK_ARGUMENT    = "link";
    private static final String PLAYER_ARGUMENT  = "player";
    private static final String SECONDS_ARGUMENT = "seconds";

    /**
     * One day in seconds, the upper bound for seek; the 0 minimum rejects negative values.
     */
    private static final int MAX_SECONDS = 86400;

    private static final String MODULE_DISABLED = "Enable GuiPresence to watch videos together";

    public WatchCommand() {
        super("watch");
    }

    @Override
    public void execute(final LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal("stop").executes(context -> run(WatchTogetherService::stop)));
        builder.then(literal("pause").executes(context -> run(() -> WatchTogetherService.setPaused(true))));
        builder.then(literal("resume").executes(context -> run(() -> WatchTogetherService.setPaused(false))));
        builder.then(literal("leave").executes(context -> run(WatchTogetherService::leave)));

        builder.then(literal("seek").then(arg(SECONDS_ARGUMENT, IntegerArgumentType.integer(0, MAX_SECONDS)).executes(
            context -> run(() -> WatchTogetherService.seekSeconds(context.getArgument(SECONDS_ARGUMENT, Integer.class)))
        )));

        builder.then(literal("join").then(arg(PLAYER_ARGUMENT, StringArgumentType.word())
            .suggests((context, suggestions) -> SharedSuggestionProvider.suggest(WatchTogetherService.watchingPlayers(), suggestions))
            .executes(context -> run(() -> WatchTogetherService.join(context.getArgument(PLAYER_ARGUMENT, String.class))))
        ));

        // The greedy argument takes the rest of the input, spaces included. Brigadier prefers a
        // matching literal child over argument children, so words like stop are never treated as
        // links.
        builder.then(arg(LINK_ARGUMENT, StringArgumentType.greedyString()).executes(
            context -> run(() -> WatchTogetherService.play(context.getArgument(LINK_ARGUMENT, String.class)))
        ));
    }

    /**
     * Arguments are read inside the runnable, so nothing is parsed or sent while the module is
     * off; both paths return 1.
     */
    private static int run(final Runnable action) {
        if (!GuiPresenceModule.INSTANCE.isEnabled()) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, MODULE_DISABLED);
            return 1;
        }

        action.run();
        return 1;
    }
}
