// Stand-in for the host's net.minecraft.client.gui.components.ChatComponent: only what the mod calls (see README).
package net.minecraft.client.gui.components;

public class ChatComponent {
    /** The lines added so far, oldest first; the stand-in host prints them. */
    public final java.util.List<net.minecraft.network.chat.Component> messages = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The lines on display, newest first, and how far the chat is scrolled up from the newest. */
    private final java.util.List<net.minecraft.client.multiplayer.chat.GuiMessage.Line> trimmedMessages = new java.util.ArrayList<>();
    private int chatScrollbarPos;
    private int guiTicks;

    public void addMessage(net.minecraft.network.chat.Component message) {
        addMessage(message, null, net.minecraft.client.multiplayer.chat.GuiMessageSource.SYSTEM, null);
    }

    public void addMessage(net.minecraft.network.chat.Component message, net.minecraft.network.chat.MessageSignature signature,
                           net.minecraft.client.multiplayer.chat.GuiMessageSource source, net.minecraft.client.multiplayer.chat.GuiMessageTag tag) {
        messages.add(message);
        addMessageToDisplayQueue(new net.minecraft.client.multiplayer.chat.GuiMessage(guiTicks, message, signature, tag));
    }

    /** Puts the message on display as one line (the stand-in does not wrap), keeping the newest 100 lines. */
    private void addMessageToDisplayQueue(net.minecraft.client.multiplayer.chat.GuiMessage message) {
        trimmedMessages.addFirst(new net.minecraft.client.multiplayer.chat.GuiMessage.Line(message, message.addedTime(),
                net.minecraft.util.FormattedCharSequence.forward(message.content().getString(), net.minecraft.network.chat.Style.EMPTY), true));
        while (trimmedMessages.size() > 100) trimmedMessages.removeLast();
    }

    /** Draws the visible lines bottom-up above the hotbar, each faded by its age. */
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, net.minecraft.client.gui.Font font, int guiTicks,
                                   int mouseX, int mouseY, DisplayMode displayMode, boolean insertionMode) {
        this.guiTicks = guiTicks;
        int bottom = graphics.guiHeight() - 40;
        forEachLine(guiTicks, displayMode, (line, index, opacity) -> graphics.text(font, line.parent().content(), 4,
                bottom - (index + 1) * getLineHeight(), net.minecraft.util.ARGB.color(Math.round(opacity * 255.0F), 0xFFFFFF), true));
    }

    /** Walks the visible lines from the scroll position with each one's opacity; returns how many it walked. */
    private int forEachLine(int guiTicks, DisplayMode displayMode, LineConsumer consumer) {
        int count = 0;
        for (int i = chatScrollbarPos; i < trimmedMessages.size() && count < 10; i++) {
            net.minecraft.client.multiplayer.chat.GuiMessage.Line line = trimmedMessages.get(i);
            float opacity = displayMode == DisplayMode.FOREGROUND ? 1.0F : Math.clamp(1.0F - (guiTicks - line.addedTime()) / 200.0F, 0.0F, 1.0F);
            if (opacity > 0.0F) consumer.accept(line, count++, opacity);
        }
        return count;
    }

    private int getLineHeight() {
        return 9;
    }

    /** Receives each line forEachLine walks. */
    private interface LineConsumer {
        void accept(net.minecraft.client.multiplayer.chat.GuiMessage.Line line, int index, float opacity);
    }

    /** How the chat is being drawn: normally, or while the chat screen is open for typing. */
    public enum DisplayMode {
        BACKGROUND,
        FOREGROUND
    }
}
