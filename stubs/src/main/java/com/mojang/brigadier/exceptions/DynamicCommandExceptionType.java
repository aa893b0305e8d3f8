// Stand-in for the host's com.mojang.brigadier.exceptions.DynamicCommandExceptionType: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.Message;

import java.util.function.Function;

/** An error whose message is made from one value, such as the name that was not found. */
public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    public CommandSyntaxException create(Object argument) {
        return new CommandSyntaxException(function.apply(argument));
    }

    public CommandSyntaxException createWithContext(StringReader reader, Object argument) {
        return new CommandSyntaxException(function.apply(argument), reader.getString(), reader.getCursor());
    }
}
