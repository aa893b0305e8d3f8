/*
 * Maps chat commands onto MiniGameService. The bare command opens the hub, and each GameKind gets
 * a literal named by its wire() value that opens that game. Under each literal, "bot", "find" and
 * "invite" start the matching action and then request the game screen. Each lambda captures its
 * own loop variable, so every branch routes to its own kind. Adding a GameKind adds its branch
 * with no change here.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.minigame.GameKind;
import evo.systems.minigame.MiniGameService;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

/**
 * {@code .games} (hub) or {@code .games <game>} — opens the mini-game screen.
 * Driven by {@link MiniGameService} so behaviour stays in one place; this
 * command only forwards the requests.
 */
public class GamesCommand extends Command {
    private static final String NAME = "games";
    private static final String LITERAL_BOT = "bot";
    private static final String LITERAL_FIND = "find";
    private static final String LITERAL_INVITE = "invite";

    private static final String FRIEND_ARGUMENT = "friend";
    private static final String INVITE_SENT = "%s invite sent to %s";

    public GamesCommand() {
        super(NAME);
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        // Bare `.games` opens the hub.
        builder.executes(context -> {
            // A null kind is how the hub, rather than a specific game, is requested.
            MiniGameService.requestOpen(null);
            return 1;
        });

        // wire() values must be distinct, since two equal literals under one builder share the
        // same child node.
        for (GameKind kind : GameKind.values()) {
            LiteralArgumentBuilder<SharedSuggestionProvider> game =
                    literal(kind.wire()).executes(context -> {
                        MiniGameService.requestOpen(kind);
                        return 1;
                    });

            // `.games <game> bot` starts a game against the bot and opens it.
            game.then(literal(LITERAL_BOT).executes(context -> {
                MiniGameService.startBotGame(kind);
                MiniGameService.requestOpen(kind);
                return 1;
            }));

            // `.games <game> find` starts searching for an opponent and opens the game.
            game.then(literal(LITERAL_FIND).executes(context -> {
                MiniGameService.startSearch(kind);
                MiniGameService.requestOpen(kind);
                return 1;
            }));

            // `.games <game> invite <friend>` sends an invite to the named player
            // and opens the game; failures are shown as warnings.
            game.then(literal(LITERAL_INVITE)
                    .then(arg(FRIEND_ARGUMENT, StringArgumentType.word())
                            .executes(context -> {
                                // The invitee is any single word: there are no suggestions, and it
                                // is not checked against the friend list here.
                                String invitee = StringArgumentType.getString(context, FRIEND_ARGUMENT);
                                // The confirmation is printed before invite is called, so it
                                // appears even if the invite then fails. For invitee "player1", it
                                // reads "<title> invite sent to player1".
                                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO,
                                        String.format(INVITE_SENT, kind.title(), invitee));
                                // Any message the service passes to this callback is shown as a
                                // warning, after the confirmation.
                                MiniGameService.invite(kind, invitee, message ->
                                        ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, message));
                                MiniGameService.requestOpen(kind);
                                return 1;
                            })));

            builder.then(game);
        }
    }
}
