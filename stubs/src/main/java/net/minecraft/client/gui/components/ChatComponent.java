// Stand-in for the host's net.minecraft.client.gui.components.ChatComponent: only what the mod calls (see README).
package net.minecraft.client.gui.components;

public class ChatComponent {
}
