// Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: only what the mod calls (see README).
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
