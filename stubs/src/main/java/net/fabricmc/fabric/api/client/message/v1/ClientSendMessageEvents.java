// Stand-in for the host's net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents: fired by the stand-in host when the player sends a chat line.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    /** Asked before a chat line goes to the server; the line is dropped when any handler answers false. */
    public static final Event<AllowChat> ALLOW_CHAT = Event.create(AllowChat.class, handlers -> message -> {
        for (AllowChat handler : handlers)
            if (!handler.allowSendChatMessage(message)) return false;
        return true;
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }
}
