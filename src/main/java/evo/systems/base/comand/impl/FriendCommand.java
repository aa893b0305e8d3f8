/*
 * Manages the friend list from chat through the FriendManager held by Evolution. "add" takes a
 * name completed by PlayerNameArgument, "remove" takes one completed by FriendNameArgument, and
 * "list" prints the stored items. The root has no executes, so ".friend" on its own is rejected by
 * Brigadier as incomplete.
 */
package evo.systems.base.comand.impl;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import evo.Evolution;
import evo.systems.base.comand.api.Command;
import evo.systems.base.comand.impl.args.FriendNameArgument;
import evo.systems.base.comand.impl.args.PlayerNameArgument;
import evo.util.ChatUtil;

import net.minecraft.commands.SharedSuggestionProvider;

public class FriendCommand extends Command {
    public FriendCommand() {
        super("friend");
    }

    @Override
    public void execute(LiteralArgumentBuilder<SharedSuggestionProvider> builder) {
        builder.then(literal("add").then(arg("player", PlayerNameArgument.create()).executes(context -> {
            String player = context.getArgument("player", String.class);

            // The duplicate check uses the items collection's contains, so whether two spellings
            // of a name collide depends on that collection's equality.
            if (Evolution.getInstance().getFriendManager().getItems().contains(player)) {
                ChatUtil.displayMessage(ChatUtil.LogLevel.WARN, "Already added " + player);
            } else {
                Evolution.getInstance().getFriendManager().add(player);
                ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Added " + player);
            }
            return 1;
        })));

        builder.then(literal("remove").then(arg("player", FriendNameArgument.create()).executes(context -> {
            String player = context.getArgument("player", String.class);

            // removeFriend is called without checking membership, and the confirmation is printed
            // either way.
            Evolution.getInstance().getFriendManager().removeFriend(player);
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, player + " removed from friends");
            return 1;
        })));

        builder.then(literal("list").executes(context -> {
            // Prints the collection's toString output as a single chat line.
            ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, Evolution.getInstance().getFriendManager().getItems().toString());
            return 1;
        }));
    }
}
