/*
 * Registers the schem client command, whose subcommands all delegate to the SchematicManager
 * singleton. The subcommands list files, load one by name, place it at the player or at given
 * coordinates, move it, or clear it. info reads the loaded schematic, its placement and the latest
 * scan back into a single chat line. It needs both loaded data and a placement, and otherwise only
 * warns. Every branch returns 1, Brigadier's success count, even when it only prints a warning.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.comand.impl.args.SchematicArgument;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.schematic.Schematic;
import evo.systems.schematic.SchematicDiff;
import evo.systems.schematic.SchematicManager;
import evo.systems.schematic.SchematicPlacement;
import evo.util.ChatUtil;

import java.util.List;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;

public class SchematicCommand extends Command {
    private static final String FILE_ARGUMENT = "file";
    private static final String X_ARGUMENT = "x";
    private static final String Y_ARGUMENT = "y";
    private static final String Z_ARGUMENT = "z";

    private static final String LITERAL_LIST = "list";
    private static final String LITERAL_LOAD = "load";
    private static final String LITERAL_PLACE = "place";
    private static final String LITERAL_MOVE = "move";
    private static final String LITERAL_CLEAR = "clear";
    private static final String LITERAL_INFO = "info";

    private static final String MESSAGE_EMPTY              = "No schematics in Evolution/schematics";
    private static final String MESSAGE_LIST               = "Schematics: ";
    private static final String MESSAGE_NONE               = "No schematic loaded";
    /**
     * Filled in order with the name, three sizes, block count, anchor x y z, rotation text and
     * mirror suffix. The two adjacent %s leave spacing to the suffixes, so an unmirrored line ends
     * at "90 deg" and a mirrored one reads "90 deg mirrored LEFT_RIGHT".
     */
    private static final String MESSAGE_INFO               = "%s  %dx%dx%d  %d blocks  anchor %d %d %d  %s%s";
    /**
     * Appended straight after the info line, so its two leading spaces separate the parts; the
     * numbers are the scan's matched, expected and wrong counts in that order.
     */
    private static final String MESSAGE_PROGRESS           = "  %d placed / %d in range, %d wrong";
    private static final String LIST_SEPARATOR             = ", ";
    private static final String MIRROR_SUFFIX              = " mirrored ";
    private static final String DEGREE_SUFFIX              = " deg";
    private static final String EMPTY                      = "";

    public SchematicCommand() {
        super("schem");
    }

    @Override
    public void execute(final LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal(LITERAL_LIST).executes(context -> {
            final List<String> files = SchematicManager.INSTANCE.files();

            // An empty list gets its own message instead of a bare prefix; files a and b give
            // "Schematics: a, b".
            final String message = files.isEmpty()
                ? MESSAGE_EMPTY
                : MESSAGE_LIST + String.join(LIST_SEPARATOR, files);

            ChatUtil.displayInfo(message);
            return 1;
        }));

        // The argument parses through SchematicArgument but is read back with String.class, so
        // that type must yield a plain String or getArgument fails.
        builder.then(literal(LITERAL_LOAD).then(arg(FILE_ARGUMENT, SchematicArgument.create())
            .executes(context -> {
                final String file = context.getArgument(FILE_ARGUMENT, String.class);
                SchematicManager.INSTANCE.load(file);
                // refreshFiles runs only after load has returned for the chosen name.
                SchematicsModule.INSTANCE.refreshFiles();
                return 1;
            })));

        // With no coordinates placeAtPlayer is used; with three unbounded integers they are
        // wrapped in a BlockPos for placeAt.
        builder.then(literal(LITERAL_PLACE)
            .executes(context -> {
                SchematicManager.INSTANCE.placeAtPlayer();
                return 1;
            })

            .then(arg(X_ARGUMENT, IntegerArgumentType.integer())
                .then(arg(Y_ARGUMENT, IntegerArgumentType.integer())
                    .then(arg(Z_ARGUMENT, IntegerArgumentType.integer())
                        .executes(context -> {
                            SchematicManager.INSTANCE.placeAt(new BlockPos(
                                context.getArgument(X_ARGUMENT, Integer.class),
                                context.getArgument(Y_ARGUMENT, Integer.class),
                                context.getArgument(Z_ARGUMENT, Integer.class)
                            ));
                            return 1;
                        }))))
        );

        builder.then(literal(LITERAL_MOVE)
            .then(arg(X_ARGUMENT, IntegerArgumentType.integer())
                .then(arg(Y_ARGUMENT, IntegerArgumentType.integer())
                    .then(arg(Z_ARGUMENT, IntegerArgumentType.integer())
                        .executes(context -> {
                            // The three integers go to move unchanged rather than as a BlockPos,
                            // and move has no form without coordinates.
                            SchematicManager.INSTANCE.move(
                                context.getArgument(X_ARGUMENT, Integer.class),
                                context.getArgument(Y_ARGUMENT, Integer.class),
                                context.getArgument(Z_ARGUMENT, Integer.class)
                            );
                            return 1;
                        }))))
        );

        builder.then(literal(LITERAL_CLEAR).executes(context -> {
            SchematicManager.INSTANCE.clear();
            return 1;
        }));

        builder.then(literal(LITERAL_INFO).executes(context -> {
            final Schematic data = SchematicManager.INSTANCE.getData();
            final SchematicPlacement placement = SchematicManager.INSTANCE.getPlacement();

            // Both must exist, because the message takes sizes and name from the data and origin,
            // rotation and mirror from the placement.
            if (data == null || placement == null) {
                ChatUtil.displayWarning(MESSAGE_NONE);

                return 1;
            }

            final SchematicDiff scan = SchematicManager.INSTANCE.getScan();
            final BlockPos origin = placement.getOrigin();

            // Mirror.NONE adds nothing; any other value appends its enum name, so FRONT_BACK gives
            // " mirrored FRONT_BACK".
            final String mirror = placement.getMirror() == Mirror.NONE
                ? EMPTY
                : MIRROR_SUFFIX + placement.getMirror().name();

            final String message = MESSAGE_INFO.formatted(
                data.getName(),
                data.getSizeX(), data.getSizeY(), data.getSizeZ(),
                data.getBlockCount(),
                origin.getX(), origin.getY(), origin.getZ(),
                rotationDegrees(placement) + DEGREE_SUFFIX,
                mirror
            ) + MESSAGE_PROGRESS.formatted(
                scan.getMatchedCount(), scan.expectedCount(), scan.getWrongCount()
            );

            ChatUtil.displayInfo(message);
            return 1;
        }));
    }

    /**
     * Turns the placement's Rotation into clockwise degrees; COUNTERCLOCKWISE_90 maps to 270
     * because a quarter turn back equals three quarter turns forward. As a switch expression
     * without default it must name every Rotation constant to compile.
     */
    private static int rotationDegrees(final SchematicPlacement placement) {
        return switch (placement.getRotation()) {
            case NONE               -> 0;
            case CLOCKWISE_90       -> 90;
            case CLOCKWISE_180      -> 180;
            case COUNTERCLOCKWISE_90 -> 270;
        };
    }
}
