// Stand-in for the host's com.mojang.brigadier.context.CommandContext: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** The parsed command line handed to a command: its argument values and the command it ends on. */
public class CommandContext<S> {
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(Map<String, Object> arguments, Command<S> command) {
        this.arguments = arguments;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The value parsed for the named argument; an unknown name or another type is a programming error. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        return (V) value;
    }
}
