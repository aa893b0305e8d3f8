// Stand-in for the host's net.minecraft.client.gui.components.ChatComponent: only what the mod calls (see README).
package net.minecraft.client.gui.components;

public class ChatComponent {
    /** The lines added so far, oldest first; the stand-in host prints them. */
    public final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addMessage(net.minecraft.network.chat.Component message) {
        messages.add(message);
    }

    /** How the chat is being drawn: normally, or while the chat screen is open for typing. */
    public enum DisplayMode {
        BACKGROUND,
        FOREGROUND
    }
}
