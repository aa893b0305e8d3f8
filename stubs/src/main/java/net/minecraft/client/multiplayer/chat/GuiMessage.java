// Stand-in for the host's net.minecraft.client.multiplayer.chat.GuiMessage: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat;

public class GuiMessage {
    private final int addedTime;
    private final net.minecraft.network.chat.Component content;
    private final net.minecraft.network.chat.MessageSignature signature;
    private final GuiMessageTag tag;

    public GuiMessage(int addedTime, net.minecraft.network.chat.Component content, net.minecraft.network.chat.MessageSignature signature,
                      GuiMessageTag tag) {
        this.addedTime = addedTime;
        this.content = content;
        this.signature = signature;
        this.tag = tag;
    }

    public int addedTime() {
        return addedTime;
    }

    public net.minecraft.network.chat.Component content() {
        return content;
    }

    /** One wrapped line of a chat message as drawn. */
    public record Line(GuiMessage parent, int addedTime, net.minecraft.util.FormattedCharSequence content, boolean endOfEntry) {
    }
}
