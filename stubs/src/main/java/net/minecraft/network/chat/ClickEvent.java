// Stand-in for the host's net.minecraft.network.chat.ClickEvent: only what the mod calls (see README).
package net.minecraft.network.chat;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    /** A click the client hands to whoever owns the id, with an optional payload. */
    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent {
    }
}
