/*
 * Registers the yandex command and hands authentication to the YandexAuth singleton. The bare
 * command shows the status when connected and starts a login otherwise, while login and logout run
 * those steps directly.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.media.lyrics.YandexAuth;

import net.minecraft.commands.SharedSuggestionProvider;

public class YandexCommand extends Command {
    private static final String LOGIN = "login";

    private static final String LOGOUT = "logout";

    public YandexCommand() {
        super("yandex");
    }

    @Override
    public void execute(final LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.executes(context -> {
            final YandexAuth auth = YandexAuth.getInstance();

            // The bare command chooses by connected, so one word both checks status and signs in.
            if (auth.connected()) {
                auth.status();
            } else {
                auth.login();
            }

            return 1;
        });

        builder.then(literal(LOGIN).executes(context -> {
            YandexAuth.getInstance().login();
            return 1;
        }));

        builder.then(literal(LOGOUT).executes(context -> {
            YandexAuth.getInstance().logout();
            return 1;
        }));
    }
}
