// Stand-in for the host's com.mojang.brigadier.suggestion.SuggestionsBuilder: only what the mod calls (see README).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
