// Stand-in for the host's net.minecraft.client.input.MouseButtonInfo: only what the mod calls (see README).
package net.minecraft.client.input;

/** Which mouse button, and the modifier keys held with it. */
public record MouseButtonInfo(int button, int modifiers) {
}
