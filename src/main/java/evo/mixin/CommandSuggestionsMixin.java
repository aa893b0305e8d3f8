/*
 * Completes chat input that starts with the command prefix from CommandManager's dispatcher and
 * source instead of the server's commands, so the "." commands list their literals and the
 * suggestions of their arguments in the chat screen.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestions;

import evo.Evolution;
import evo.systems.base.comand.CommandManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.commands.SharedSuggestionProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandSuggestions.class)
public abstract class CommandSuggestionsMixin {
    @Shadow @Final EditBox input;
    @Shadow private ParseResults<SharedSuggestionProvider> currentParse;
    @Shadow private CompletableFuture<Suggestions> pendingSuggestions;
    @Shadow private CommandSuggestions.SuggestionsList suggestions;
    @Shadow boolean keepSuggestions;

    @Shadow public abstract void showSuggestions(boolean narrateFirst);

    /**
     * Runs where vanilla first reads the input's reader. Text without the prefix is left to
     * vanilla; prefixed text is parsed past the prefix, so the completions' ranges stay those of
     * the whole input.
     */
    @Inject(method = "updateCommandInfo", at = @At(value = "INVOKE", target = "Lcom/mojang/brigadier/StringReader;canRead()Z", ordinal = 0, remap = false), cancellable = true)
    private void evo$suggestCommands(CallbackInfo ci, @Local StringReader reader) {
        CommandManager commands = Evolution.getInstance().getCommandManager();
        String prefix = commands.getPrefix();
        if (!reader.getString().startsWith(prefix)) return;
        ci.cancel();
        reader.setCursor(prefix.length());
        if (currentParse == null) currentParse = commands.getDispatcher().parse(reader, commands.getSource());
        // With the cursor inside the prefix nothing is asked, and while a shown list is being
        // cycled, vanilla keeps it; otherwise the completions are asked for the text up to the
        // cursor.
        if (input.getCursorPosition() < prefix.length() || suggestions != null && keepSuggestions) return;
        pendingSuggestions = commands.getDispatcher().getCompletionSuggestions(currentParse, input.getCursorPosition());
        pendingSuggestions.thenRun(() -> {
            if (pendingSuggestions.isDone()) showSuggestions(false);
        });
    }
}
