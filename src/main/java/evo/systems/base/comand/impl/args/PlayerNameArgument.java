/*
 * Brigadier argument type for any player name, online or not, returned as typed. Suggestions list
 * the players on the current server's player list.
 */
package evo.systems.base.comand.impl.args;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import evo.util.MinecraftAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;

public class PlayerNameArgument implements ArgumentType<String> {
    public static PlayerNameArgument create() {
        return new PlayerNameArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readString();
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (MinecraftAccess.mc.getConnection() == null) return Suggestions.empty();
        return SharedSuggestionProvider.suggest(MinecraftAccess.mc.getConnection().getOnlinePlayers().stream()
                .map(info -> info.getProfile().name()), builder);
    }
}
