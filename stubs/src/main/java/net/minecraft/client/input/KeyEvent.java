// Stand-in for the host's net.minecraft.client.input.KeyEvent: only what the mod calls (see README).
package net.minecraft.client.input;

/** A key press with its scancode and modifier keys. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
