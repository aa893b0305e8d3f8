// Stand-in for the host's com.mojang.brigadier.exceptions.SimpleCommandExceptionType: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.Message;

/** An error with a fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }

    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
