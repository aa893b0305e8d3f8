// Stand-in for the host's net.minecraft.client.input.KeyEvent: only what the mod calls (see README).
package net.minecraft.client.input;

public class KeyEvent {
}
