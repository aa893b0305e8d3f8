/*
 * Brigadier argument type for a friend's name. Parsing reads one string token and succeeds only if
 * the friend manager reports it as a friend, returning the name unchanged. Suggestions list every
 * friend the manager holds at the moment of typing.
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

public class FriendNameArgument implements ArgumentType<String> {
    /**
     * Built once, when the class is first initialized, from at most the first five friends. The
     * Evolution instance and its friend manager must therefore already exist by then, and this
     * list doesn't follow later changes to the friend list.
     */
    private static final List<String> EXAMPLES = Evolution.getInstance().getFriendManager().getItems().stream().limit(5).toList();

    public static FriendNameArgument create() {
        return new FriendNameArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readString();
        if (!Evolution.getInstance().getFriendManager().isFriend(name)) {
            throw new DynamicCommandExceptionType(friendName -> Component.literal("You have no friend " + name)).create(name);
        }
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(Evolution.getInstance().getFriendManager().getItems(), builder);
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
