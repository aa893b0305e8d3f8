/*
 * Brigadier argument type for a schematic name. It reads one string token and accepts it only when
 * the token appears in SchematicReader.list(), returning the name as typed. The same list feeds
 * tab completion, so any suggested name also parses.
 */
package evo.systems.base.comand.impl.args;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import evo.systems.schematic.SchematicReader;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class SchematicArgument implements ArgumentType<String> {
    private static final String MISSING_PREFIX = "There is no schematic ";

    public static SchematicArgument create() {
        return new SchematicArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readString();
        // The list is fetched anew on each parse rather than cached here, and contains needs an
        // exact match, so case and spelling must agree with an entry.
        if (!SchematicReader.list().contains(name)) {
            throw new DynamicCommandExceptionType(schematicName -> Component.literal("There is no schematic " + schematicName)).create(name);
        }
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(SchematicReader.list(), builder);
    }

    @Override
    public Collection<String> getExamples() {
        // An empty example list gives Brigadier's ambiguity checks no sample input for this
        // argument.
        return List.of();
    }
}
