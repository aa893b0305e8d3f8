// Stand-in for the host's com.mojang.brigadier.suggestion.Suggestion: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** Text offered to replace one span of the command line. */
public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
