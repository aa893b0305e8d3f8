/*
 * Stamps every chat message with the wall-clock time it was created, which ChatComponentMixin
 * reads through AddedAtAccess to fade each line in from its own message's arrival.
 */
package evo.mixin;

import evo.access.AddedAtAccess;

import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(GuiMessage.class)
public class GuiMessageAddedAtMixin implements AddedAtAccess {
    @Unique
    private final long evo$addedAt = System.currentTimeMillis();

    @Override
    public long evo$addedAt() {
        return evo$addedAt;
    }
}
