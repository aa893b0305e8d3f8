// Stand-in for the host's com.mojang.brigadier.context.ParsedCommandNode: a small working replacement of Brigadier (see README).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched by the command line, with the span it matched. */
public record ParsedCommandNode<S>(CommandNode<S> node, StringRange range) {
    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }
}
