/*
 * Base of the client's "." commands. A command has one name; register builds a literal of that
 * name, lets execute add the branches and handlers, and hands the literal to the dispatcher.
 * literal and arg make the builders the branches are written with.
 */
package evo.systems.base.comand.api;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import evo.util.MinecraftAccess;

import lombok.Getter;

import net.minecraft.commands.SharedSuggestionProvider;

@Getter
public abstract class Command implements MinecraftAccess {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public abstract void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder);

    public void register(CommandDispatcher<SharedSuggestionProvider> dispatcher) {
        LiteralArgumentBuilder<SharedSuggestionProvider> builder = literal(name);
        execute(builder);
        dispatcher.register(builder);
    }

    protected static LiteralArgumentBuilder<SharedSuggestionProvider> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    protected static <T> RequiredArgumentBuilder<SharedSuggestionProvider, T> arg(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
