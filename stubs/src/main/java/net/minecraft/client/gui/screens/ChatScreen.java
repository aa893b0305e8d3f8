// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

/** The chat input screen. */
public class ChatScreen extends Screen {
}
