/*
 * Builds the client-side command registry. The constructor hands each built-in command the one
 * shared Brigadier dispatcher through registerCommand, which also records the command in a list.
 * Lombok's class-level getter exposes the prefix, dispatcher, suggestion source and list to
 * callers. The dispatcher and source are created with the manager and never replaced.
 */
package evo.systems.base.comand;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import evo.systems.base.comand.api.Command;
import evo.systems.base.comand.impl.BindCommand;
import evo.systems.base.comand.impl.ConfigCommand;
import evo.systems.base.comand.impl.DeathFxCommand;
import evo.systems.base.comand.impl.FakePlayerCommand;
import evo.systems.base.comand.impl.FriendCommand;
import evo.systems.base.comand.impl.GamesCommand;
import evo.systems.base.comand.impl.LogCommand;
import evo.systems.base.comand.impl.ReportCommand;
import evo.systems.base.comand.impl.SchematicCommand;
import evo.systems.base.comand.impl.ShowcaseCommand;
import evo.systems.base.comand.impl.ViewModelCommand;
import evo.systems.base.comand.impl.WatchCommand;
import evo.systems.base.comand.impl.WaypointCommand;
import evo.systems.base.comand.impl.YandexCommand;
import evo.util.ChatUtil;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.permissions.PermissionSet;

@Getter
public class CommandManager {

    /**
     * Chat prefix that marks a command; only a getter is generated, so nothing in this class
     * changes it from ".".
     */
    private String prefix = ".";

    private final CommandDispatcher<SharedSuggestionProvider> dispatcher = new CommandDispatcher<>();
    /**
     * Created once, when the manager is constructed, from whatever client connection exists at
     * that moment, and given no permissions.
     */
    private final SharedSuggestionProvider source = new ClientSuggestionProvider(
            Minecraft.getInstance().getConnection(),
            Minecraft.getInstance(),
            PermissionSet.NO_PERMISSIONS);

    /**
     * Holds commands in registration order; duplicates are not rejected.
     */
    private final List<Command> commands = new ArrayList<>();

    /**
     * The order of these calls is the order of the commands list.
     */
    public CommandManager() {
        registerCommand(new FriendCommand());
        registerCommand(new ConfigCommand());
        registerCommand(new DeathFxCommand());
        registerCommand(new FakePlayerCommand());
        registerCommand(new ReportCommand());
        registerCommand(new LogCommand());
        registerCommand(new WaypointCommand());
        registerCommand(new SchematicCommand());
        registerCommand(new ShowcaseCommand());
        registerCommand(new WatchCommand());
        registerCommand(new BindCommand());
        registerCommand(new YandexCommand());
        registerCommand(new ViewModelCommand());
        registerCommand(new GamesCommand());
        ClientSendMessageEvents.ALLOW_CHAT.register(this::onChat);
    }

    /**
     * A chat line that starts with the prefix runs as a command and never goes to the server. A
     * line that fits no command is answered in chat with the error and the usage of the command
     * it names.
     */
    private boolean onChat(String message) {
        if (!message.startsWith(prefix)) return true;
        String input = message.substring(prefix.length());
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            ChatUtil.displayMessage(ChatUtil.LogLevel.ERROR, e.getMessage());
            String name = input.split(" ", 2)[0];
            for (CommandNode<SharedSuggestionProvider> node : dispatcher.getRoot().getChildren()) {
                if (!node.getName().equals(name)) continue;
                for (String usage : dispatcher.getAllUsage(node, source, true))
                    ChatUtil.displayMessage(ChatUtil.LogLevel.INFO, "Usage: " + prefix + usage);
            }
        }
        return false;
    }

    /**
     * A null command is ignored. The command is added to the list only after register returns, so
     * one whose register throws is left out.
     */
    public void registerCommand(Command command) {
        if (command == null) return;

        command.register(dispatcher);
        commands.add(command);
    }

}
