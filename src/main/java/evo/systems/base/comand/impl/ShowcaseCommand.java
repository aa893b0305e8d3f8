/*
 * Registers the showcase client command, which drives the flyby module and the shared
 * SelectionBox. The bare command restarts the flyby with its current settings. Each shot style
 * gets a subcommand that applies that style and an optional duration before restarting, and stop
 * switches the flyby off. pos1 and pos2 store corners from the block under the crosshair or from
 * the player's own block. area prints the selected box and clear empties it.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.systems.base.comand.api.Command;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.showcase.SelectionBox;
import evo.systems.showcase.ShotStyle;
import evo.util.ChatUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ShowcaseCommand extends Command {
    private static final String COMMAND     = "showcase";
    private static final String STOP        = "stop";
    private static final String POS_ONE     = "pos1";
    private static final String POS_TWO     = "pos2";
    private static final String CLEAR       = "clear";
    private static final String AREA        = "area";
    private static final String SECONDS     = "seconds";

    /**
     * Bounds for the optional duration after a style word; Brigadier rejects values outside 4 to
     * 40 while parsing, before any handler runs.
     */
    private static final int MIN_SECONDS = 4;
    private static final int MAX_SECONDS = 40;

    private static final String MESSAGE_STOPPED  = "Flyby stopped";
    private static final String MESSAGE_IDLE     = "No flyby is running";
    private static final String MESSAGE_NO_WORLD = "Join a world first";
    private static final String MESSAGE_CLEARED  = "Area cleared, back to automatic detection";
    private static final String MESSAGE_NO_AREA  = "No area selected";

    private static final String CORNER_FORMAT = "Corner %d set to %d %d %d";
    private static final String AREA_FORMAT   = "Area %d x %d x %d from %d %d %d to %d %d %d";
    private static final String HALF_AREA     = "Second corner is still missing";

    public ShowcaseCommand() {
        super(COMMAND);
    }

    @Override
    public void execute(final LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.executes(context -> start());

        builder.then(literal(STOP).executes(context -> stop()));
        builder.then(literal(POS_ONE).executes(context -> corner(true)));
        builder.then(literal(POS_TWO).executes(context -> corner(false)));
        builder.then(literal(CLEAR).executes(context -> clear()));
        builder.then(literal(AREA).executes(context -> area()));

        for (final ShotStyle style : ShotStyle.values()) {
            // Labels become command words in lower case with spaces replaced by hyphens, so a
            // label "Top Down" yields top-down. Locale.ROOT keeps the lowercasing independent of
            // the user's locale.
            final String word = style.getLabel().toLowerCase(Locale.ROOT).replace(' ', '-');

            builder.then(literal(word)
                .executes(context -> start(style, 0))
                .then(arg(SECONDS, IntegerArgumentType.integer(MIN_SECONDS, MAX_SECONDS))
                    .executes(context -> start(style, IntegerArgumentType.getInteger(context, SECONDS)))));
        }
    }

    private static int start() {
        restart();

        return 1;
    }

    private static int start(final ShotStyle style, final int seconds) {
        // The shot is applied before restart, so its settings are already set when the module is
        // switched back on.
        ShowcaseModule.INSTANCE.applyShot(style, seconds);
        restart();

        return 1;
    }

    private static void restart() {
        // A running flyby starts over instead of being left alone.
        if (ShowcaseModule.INSTANCE.isEnabled()) {
            ShowcaseModule.INSTANCE.setToggled(false);
        }

        ShowcaseModule.INSTANCE.setToggled(true);
    }

    private static int stop() {
        // Both outcomes return 1; when no flyby runs, only a warning is shown.
        if (ShowcaseModule.INSTANCE.isEnabled()) {
            ShowcaseModule.INSTANCE.setToggled(false);
            ChatUtil.displayInfo(MESSAGE_STOPPED);

            return 1;
        }

        ChatUtil.displayWarning(MESSAGE_IDLE);
        return 1;
    }

    private static int corner(final boolean first) {
        // targeted returns null only when there is no player or level, which is reported as
        // needing a world.
        final BlockPos picked = targeted();

        if (picked == null) {
            ChatUtil.displayWarning(MESSAGE_NO_WORLD);
            return 1;
        }

        final SelectionBox box = SelectionBox.INSTANCE;

        if (first) {
            box.setFirst(picked);
        } else {
            box.setSecond(picked);
        }

        ChatUtil.displayInfo(String.format(CORNER_FORMAT, first ? 1 : 2, picked.getX(), picked.getY(), picked.getZ()));

        // Once both corners exist, setting either one also prints the box summary through area.
        if (box.isComplete()) {
            return area();
        }

        return 1;
    }

    private static int clear() {
        SelectionBox.INSTANCE.clear();
        ChatUtil.displayInfo(MESSAGE_CLEARED);

        return 1;
    }

    private static int area() {
        final SelectionBox box = SelectionBox.INSTANCE;

        if (!box.isComplete()) {
            // A missing first corner reads as no area at all, even if the second is set; a first
            // corner alone reports the second as missing.
            ChatUtil.displayWarning(box.getFirst() == null ? MESSAGE_NO_AREA : HALF_AREA);
            return 1;
        }

        // Sizes count both end blocks, so minX 10 and maxX 14 give a width of 5.
        ChatUtil.displayInfo(String.format(
            AREA_FORMAT,
            box.maxX() - box.minX() + 1,
            box.maxY() - box.minY() + 1,
            box.maxZ() - box.minZ() + 1,
            box.minX(), box.minY(), box.minZ(),
            box.maxX(), box.maxY(), box.maxZ()
        ));

        return 1;
    }

    private static BlockPos targeted() {
        final Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || mc.level == null) {
            return null;
        }

        // The type check is needed too, because a BlockHitResult can also describe a miss; only a
        // real block hit is taken.
        if (mc.hitResult instanceof BlockHitResult hit && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            return hit.getBlockPos();
        }

        // Looking at nothing or at an entity falls back to the block the player stands in.
        return mc.player.blockPosition();
    }
}
