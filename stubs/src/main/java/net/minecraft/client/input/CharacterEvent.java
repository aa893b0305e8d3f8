// Stand-in for the host's net.minecraft.client.input.CharacterEvent: only what the mod calls (see README).
package net.minecraft.client.input;

/** One typed character as a code point. */
public record CharacterEvent(int codepoint) {
}
