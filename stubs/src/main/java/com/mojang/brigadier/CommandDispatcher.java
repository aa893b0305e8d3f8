// Stand-in for the host's com.mojang.brigadier.CommandDispatcher: a small working replacement of Brigadier (see README).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree; parses a command line against it, runs the command it ends on, lists
 * completions for it and prints usage. Words are separated by single spaces.
 */
public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(() -> "Unknown command");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(() -> "Incorrect argument for command");
    public static final SimpleCommandExceptionType INCOMPLETE_COMMAND = new SimpleCommandExceptionType(() -> "Incomplete command");
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data");

    private static final char SEPARATOR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    /** Parses the line from the reader's cursor on. */
    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>());
    }

    /**
     * Tries the relevant children at the reader's position: the literal the next word names, else
     * the arguments. Of the branches that parse, one that reads the whole line without errors
     * wins; when none parses, the result keeps each child's error.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != SEPARATOR) throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        potentials.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        return potentials.getFirst();
    }

    private static int rank(ParseResults<?> parse) {
        return (parse.getReader().canRead() ? 2 : 0) + (parse.getExceptions().isEmpty() ? 0 : 1);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the command the line ends on. A line that stops early throws the one error of its
     * branch, or a general one when several branches failed.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw UNKNOWN_COMMAND.createWithContext(reader);
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build();
        if (context.getCommand() == null) throw INCOMPLETE_COMMAND.createWithContext(reader);
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completions for the line up to the cursor: the children of the last node that a space
     * already closes, each asked for the text typed after it.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.getReader().getString().substring(0, cursor);
        CommandNode<S> parent = root;
        List<ParsedCommandNode<S>> nodes = parse.getContext().getNodes();
        int start = nodes.isEmpty() ? parse.getReader().getCursor() : nodes.getFirst().getRange().getStart();
        for (ParsedCommandNode<S> parsed : nodes) {
            if (parsed.getRange().getEnd() >= input.length()) break;
            parent = parsed.getNode();
            start = parsed.getRange().getEnd() + 1;
        }
        CommandContext<S> context = parse.getContext().build();
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot read the line offers nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }

    /**
     * Every way to complete a command from the node on, one line per path that ends on a command. No
     * node here has a requirement, so every node is usable by the source, restricted or not.
     */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        collectUsage(node, node.getUsageText(), result);
        return result.toArray(String[]::new);
    }

    private void collectUsage(CommandNode<S> node, String prefix, List<String> result) {
        if (node.getCommand() != null) result.add(prefix);
        for (CommandNode<S> child : node.getChildren())
            collectUsage(child, prefix.isEmpty() ? child.getUsageText() : prefix + SEPARATOR + child.getUsageText(), result);
    }
}
