// Stand-in for the host's net.minecraft.client.gui.components.EditBox: only what the mod calls (see README).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: a typed character goes in at the cursor, and the responder hears each change. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursorPos;
    private Consumer<String> responder;
    private String suggestion;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text;
        cursorPos = text.length();
        onValueChange();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** The greyed completion shown after the text, or null for none. */
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void insertText(String text) {
        value = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        cursorPos += text.length();
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused()) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, value, getX() + 4, getY() + 2, -1, true);
        if (suggestion != null) graphics.text(font, suggestion, getX() + 4 + font.width(value), getY() + 2, 0xFF808080, true);
    }
}
