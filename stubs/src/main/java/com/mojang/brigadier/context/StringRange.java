// Stand-in for the host's com.mojang.brigadier.context.StringRange: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.context;

/** A span of the command line, start inclusive, end exclusive. */
public record StringRange(int start, int end) {
    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
