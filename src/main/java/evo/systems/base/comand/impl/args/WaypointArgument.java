/*
 * Brigadier argument type for a waypoint name. Parsing accepts a token only when WaypointStore can
 * find a waypoint by that name, and it returns the string rather than the Waypoint. Suggestions
 * come from names(), which collects the names of the store's own() waypoints.
 */
package evo.systems.base.comand.impl.args;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class WaypointArgument implements ArgumentType<String> {
    private static final String MISSING_PREFIX = "There is no waypoint ";

    public static WaypointArgument create() {
        return new WaypointArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readString();
        // Only a null result from findByName counts as missing. The found waypoint is discarded,
        // so callers look it up again by the returned name.
        if (WaypointStore.getInstance().findByName(name) == null) {
            throw new DynamicCommandExceptionType(waypointName -> Component.literal("There is no waypoint " + waypointName)).create(name);
        }
        return name;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return SharedSuggestionProvider.suggest(WaypointArgument.names(), builder);
    }

    @Override
    public Collection<String> getExamples() {
        return List.of();
    }

    /**
     * Copies each waypoint's name into a new list presized to the waypoint count, keeping the
     * store's order. An empty store yields an empty list and no suggestions.
     */
    private static List<String> names() {
        List<Waypoint> waypoints = WaypointStore.getInstance().own();
        ArrayList<String> names = new ArrayList<String>(waypoints.size());
        for (int i = 0; i < waypoints.size(); ++i) {
            Waypoint waypoint = waypoints.get(i);
            names.add(waypoint.name());
        }
        return names;
    }
}
