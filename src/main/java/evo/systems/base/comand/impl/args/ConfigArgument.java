/*
 * Brigadier argument type that reads one string token and accepts it only when the config manager
 * can find a config by that name, returning the name itself rather than the config object. Tab
 * completion offers every name the config manager reports, and a fixed sample serves as the usage
 * example.
 */
package evo.systems.base.comand.impl.args;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import evo.Evolution;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class ConfigArgument implements ArgumentType<String> {
    private static final Collection<String> EXAMPLES = List.of("current_config");

    public static ConfigArgument create() {
        return new ConfigArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // readString takes a quoted string when the input starts with a quote and otherwise an
        // unquoted word, so a config name containing spaces has to be typed in quotes.
        String name = reader.readString();
        if (Evolution.getInstance().getConfigManager().findConfig(name) == null) {
            throw new DynamicCommandExceptionType(configName -> Component.literal("Config " + configName.toString() + " doesn't exist.")).create(name);
        }
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(Evolution.getInstance().getConfigManager().configNames(), builder);
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
