// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command line that does not fit the command tree; the message ends with the input up to where it went wrong. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private static final String ELLIPSIS = "...";
    private static final String HERE = "<--[HERE]";

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }

    /** The last few characters read before the error, or null without an input. */
    private String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        int start = Math.max(0, end - CONTEXT_AMOUNT);
        return (start > 0 ? ELLIPSIS : "") + input.substring(start, end) + HERE;
    }
}
