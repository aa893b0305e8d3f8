// Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: only what the mod calls (see README).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
    /** Offers each candidate that starts with the typed text, ignoring case. */
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            Iterable<String> candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates)
            if (candidate.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        return builder.buildFuture();
    }

    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            java.util.stream.Stream<String> candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }
}
