/*
 * Reads and changes the menu module's key from chat. The bare form prints the current key's name.
 * The one-word argument form offers every known key name as a suggestion and passes the word to
 * rebind, which resolves the name, stores the code on MenuModule and saves the config.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.Evolution;
import evo.systems.base.comand.api.Command;
import evo.systems.base.modules.impl.misc.MenuModule;
import evo.util.ChatUtil;
import evo.util.input.Key;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.SharedSuggestionProvider;

/** {@code .bind} / {@code .bind <key>} — get or change the menu key. */
public class BindCommand extends Command {
    private static final String COMMAND = "bind";
    private static final String KEY_ARG = "key";

    /** Every bindable key name, offered as argument suggestions. */
    private static final List<String> KEY_NAMES = Arrays.stream(Key.values())
            .filter(key -> key != Key.KEY_NONE)
            .map(key -> key.name)
            .toList();

    public BindCommand() {
        super(COMMAND);
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        // The bare command only reports the key by name, with a usage hint, and changes nothing.
        builder.executes(context -> {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO,
                    "§7Menu key: §r" + Key.getKeyName(MenuModule.INSTANCE.getKeyCode()) + " §8| §7.bind <key>");
            return 1;
        });

        // word() takes one unquoted token, so a key name cannot contain spaces. Suggestions are
        // only hints: any word is accepted here and checked in rebind.
        builder.then(arg(KEY_ARG, StringArgumentType.word())
                .suggests((context, suggestions) -> SharedSuggestionProvider.suggest(KEY_NAMES, suggestions))
                .executes(context -> {
                    rebind(context.getArgument(KEY_ARG, String.class));
                    return 1;
                }));
    }

    private static void rebind(String keyName) {
        // An unrecognised name comes back as KEY_NONE's code, which is the only failure signal
        // checked.
        int keyCode = Key.getKeyCode(keyName);
        // Returning before setKeyCode means an unknown name leaves the old binding in place and
        // skips the config save.
        if (keyCode == Key.KEY_NONE.keyCode) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "§cUnknown key §r" + keyName);
            return;
        }

        MenuModule.INSTANCE.setKeyCode(keyCode);
        // Persist immediately so the key survives the next launch.
        Evolution.getInstance().getConfigManager().saveCurrent();

        // The name is looked up again from the code, so the reply shows Key's own spelling rather
        // than what the user typed.
        ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "§aMenu bound to §r" + Key.getKeyName(keyCode));
    }
}
