/*
 * Brigadier argument type that turns a typed name into the matching Module from the module
 * manager. Parsing rejects names the manager can't resolve and modules that report themselves
 * unavailable, each with its own message. Suggestions list only available modules, so completion
 * and parsing agree on what is accepted.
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
import evo.systems.base.modules.Module;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class ModuleArgument implements ArgumentType<Module> {
    /**
     * Snapshot of up to five module names taken at class initialization, with no availability
     * filter, unlike the suggestions.
     */
    private static final Collection<String> EXAMPLES = Evolution.getInstance().getModuleManager().getModules().stream().map(Module::getName).limit(5).toList();
    private static final DynamicCommandExceptionType UNKNOWN_MODULE = new DynamicCommandExceptionType(name -> Component.literal(name + " doesn't exist."));
    private static final DynamicCommandExceptionType UNAVAILABLE_MODULE = new DynamicCommandExceptionType(name -> Component.literal(name + " is not available on this server."));

    public static ModuleArgument create() {
        return new ModuleArgument();
    }

    @Override
    public Module parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readString();
        Module module = Evolution.getInstance().getModuleManager().getModule(name);
        if (module == null) {
            throw UNKNOWN_MODULE.create(name);
        }
        if (!module.isAvailable()) {
            // The unavailable message uses the module's own name instead of the typed text.
            throw UNAVAILABLE_MODULE.create(module.getName());
        }
        return module;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Filtered on every request, so each module's availability is checked again whenever
        // suggestions are shown.
        return SharedSuggestionProvider.suggest(Evolution.getInstance().getModuleManager().getModules().stream().filter(Module::isAvailable).map(Module::getName), builder);
    }

    @Override
    public Collection<String> getExamples() {
        return EXAMPLES;
    }
}
