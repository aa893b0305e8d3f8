/*
 * Implements the waypoint command over the WaypointStore singleton. add saves the player's current
 * block in the current dimension. remove and track look a waypoint up by name and then act on its
 * id, and list prints only the player's own waypoints. add and remove call WaypointSync.markDirty
 * after a successful change; toggling tracking does not.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.comand.impl.args.WaypointArgument;
import evo.systems.base.modules.impl.render.WaypointsModule;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointIcon;
import evo.systems.waypoint.WaypointStore;
import evo.systems.waypoint.WaypointSync;
import evo.util.ChatUtil;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.SharedSuggestionProvider;

public class WaypointCommand extends Command {
    private static final String NAME_ARGUMENT    = "name";

    private static final String ADDED_PREFIX     = "Waypoint ";
    private static final String ADDED_SUFFIX     = " added";
    private static final String ADD_FAILURE      = "Could not add waypoint ";
    private static final String REMOVED_SUFFIX   = " removed";
    private static final String MISSING_PREFIX   = "No waypoint ";
    private static final String TRACKING_PREFIX  = "Tracking ";
    private static final String TRACKING_CLEARED = "Waypoint tracking cleared";
    private static final String EMPTY_LIST       = "no waypoints";

    private static final String ENTRY_FORMAT    = "%s (%d %d %d)";
    private static final String ENTRY_SEPARATOR = ", ";

    public WaypointCommand() {
        super("waypoint");
    }

    @Override
    public void execute(final LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal("add").then(arg(NAME_ARGUMENT, StringArgumentType.word()).executes(context -> {
            final String name = context.getArgument(NAME_ARGUMENT, String.class);
            final WaypointStore store = WaypointStore.getInstance();

            // With no player no store call is made and added stays null, so the one warning covers
            // both a missing player and a null returned by add.
            final Waypoint added = mc.player == null ? null : store.add(
                name,
                mc.player.blockPosition(),
                store.currentDimension(),
                WaypointStore.paletteColor(store.count()),
                WaypointIcon.DEFAULT.getGlyph(),
                WaypointsModule.INSTANCE.sharesWithFriends()
            );

            if (added != null) {
                WaypointSync.markDirty();
                // The reply uses the stored waypoint's name, not the typed one.
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, ADDED_PREFIX + added.name() + ADDED_SUFFIX);
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, ADD_FAILURE + name);
            }

            return 1;
        })));

        builder.then(literal("remove").then(arg(NAME_ARGUMENT, WaypointArgument.create()).executes(context -> {
            final String name = context.getArgument(NAME_ARGUMENT, String.class);
            final WaypointStore store = WaypointStore.getInstance();

            final Waypoint found = store.findByName(name);

            // Removal goes by id after the name lookup, and a false from remove gets the same
            // message as an unknown name.
            if (found != null && store.remove(found.id())) {
                WaypointSync.markDirty();
                // The removal message reuses ADDED_PREFIX for its leading "Waypoint ".
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, ADDED_PREFIX + name + REMOVED_SUFFIX);
            } else {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, MISSING_PREFIX + name);
            }

            return 1;
        })));

        builder.then(literal("track").then(arg(NAME_ARGUMENT, WaypointArgument.create()).executes(context -> {
            final String name = context.getArgument(NAME_ARGUMENT, String.class);
            final WaypointStore store = WaypointStore.getInstance();
            final Waypoint found = store.findByName(name);

            if (found == null) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, MISSING_PREFIX + name);
                return 1;
            }

            // Tracking flips, so the reply is chosen from the state after the toggle. The first
            // track prints Tracking plus the name, and repeating it prints the cleared message.
            store.toggleTracked(found.id());

            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, store.isTracked(found.id())
                ? TRACKING_PREFIX + found.name()
                : TRACKING_CLEARED);

            return 1;
        })));

        builder.then(literal("list").executes(context -> {
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, describe());
            return 1;
        }));
    }

    /**
     * Joins the player's own waypoints as name and coordinates, for example "home (10 64 -20),
     * mine (3 12 40)"; an empty list returns the no-waypoints text instead.
     */
    private static String describe() {
        final List<Waypoint> own = WaypointStore.getInstance().own();

        if (own.isEmpty()) {
            return EMPTY_LIST;
        }

        final StringBuilder result = new StringBuilder();

        for (int index = 0; index < own.size(); index++) {
            // A separator goes before every entry but the first, detected by the builder still
            // being empty.
            if (!result.isEmpty()) {
                result.append(ENTRY_SEPARATOR);
            }

            final Waypoint waypoint = own.get(index);

            // Locale.US keeps the %d values in ASCII digits whatever the default locale is.
            result.append(String.format(
                Locale.US, ENTRY_FORMAT,
                waypoint.name(), waypoint.x(), waypoint.y(), waypoint.z()
            ));
        }

        return result.toString();
    }
}
