// Stand-in for the host's net.minecraft.client.gui.components.CommandSuggestions: only what the mod calls (see README).
package net.minecraft.client.gui.components;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;

/**
 * The completions listed above a chat or command box. updateCommandInfo reads the box after each
 * edit and asks for completions of the server's commands when the text starts with a slash; the
 * stand-in server sends no command tree, so those are empty. Completions that arrive are shown as a
 * list, one line each.
 */
public class CommandSuggestions {
    final EditBox input;
    private final Font font;
    private final boolean commandsOnly;
    private final int suggestionLineLimit;
    private final int fillColor;
    private ParseResults<ClientSuggestionProvider> currentParse;
    private CompletableFuture<Suggestions> pendingSuggestions;
    private SuggestionsList suggestions;
    boolean keepSuggestions;

    public CommandSuggestions(Minecraft minecraft, Screen screen, EditBox input, Font font, boolean commandsOnly,
                              boolean onlySuggestingWhenSlashed, int lineStartOffset, int suggestionLineLimit,
                              boolean anchorToBottom, int fillColor) {
        this.input = input;
        this.font = font;
        this.commandsOnly = commandsOnly;
        this.suggestionLineLimit = suggestionLineLimit;
        this.fillColor = fillColor;
    }

    public void setAllowSuggestions(boolean allowSuggestions) {
        if (!allowSuggestions) suggestions = null;
    }

    public void updateCommandInfo() {
        String value = input.getValue();
        if (currentParse != null && !currentParse.getReader().getString().equals(value)) currentParse = null;
        if (!keepSuggestions) {
            input.setSuggestion(null);
            suggestions = null;
        }
        StringReader reader = new StringReader(value);
        boolean slashed = reader.canRead() && reader.peek() == '/';
        if (slashed) reader.skip();
        // The stand-in server sends no commands, so a command line has nothing to complete.
        if (commandsOnly || slashed) pendingSuggestions = Suggestions.empty();
    }

    public void showSuggestions(boolean narrateFirst) {
        if (pendingSuggestions == null || !pendingSuggestions.isDone()) return;
        Suggestions found = pendingSuggestions.join();
        if (!found.isEmpty()) suggestions = new SuggestionsList(found.getList());
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (suggestions != null) suggestions.extractRenderState(graphics);
    }

    /** The shown completions, drawn upward from just above the box. */
    public class SuggestionsList {
        private final List<Suggestion> suggestionList;

        SuggestionsList(List<Suggestion> suggestionList) {
            this.suggestionList = suggestionList;
        }

        public void extractRenderState(GuiGraphicsExtractor graphics) {
            int shown = Math.min(suggestionList.size(), suggestionLineLimit);
            for (int i = 0; i < shown; i++) {
                int y = input.getY() - 12 * (shown - i);
                graphics.fill(input.getX(), y, input.getX() + input.getWidth(), y + 12, fillColor);
                graphics.text(font, suggestionList.get(i).getText(), input.getX() + 1, y + 2, 0xFFAAAAAA, true);
            }
        }
    }
}
