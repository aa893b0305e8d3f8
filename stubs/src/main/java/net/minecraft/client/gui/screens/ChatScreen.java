// Stand-in for the host's net.minecraft.client.gui.screens.ChatScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The chat input screen: a text box at the bottom, with the command completions of what is typed
 * above it; the stand-in has no chat lines to click or scroll.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    CommandSuggestions commandSuggestions;

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setResponder(this::onEdited);
        addRenderableWidget(input);
        commandSuggestions = new CommandSuggestions(minecraft, this, input, font, false, false, 1, 10, true, 0xD0000000);
        commandSuggestions.updateCommandInfo();
        setFocused(input);
    }

    private void onEdited(String value) {
        commandSuggestions.setAllowSuggestions(!value.isEmpty());
        commandSuggestions.updateCommandInfo();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return input.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        commandSuggestions.extractRenderState(graphics, mouseX, mouseY);
    }
}
