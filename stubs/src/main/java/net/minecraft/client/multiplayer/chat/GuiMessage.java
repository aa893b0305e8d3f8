// Stand-in for the host's net.minecraft.client.multiplayer.chat.GuiMessage: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat;

public class GuiMessage {
    /** One wrapped line of a chat message as drawn. */
    public record Line(GuiMessage parent, int addedTime, net.minecraft.util.FormattedCharSequence content, boolean endOfEntry) {
    }
}
