// Stand-in for the host's net.minecraft.network.chat.FontDescription: only what the mod calls (see README).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text is drawn with. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from a resource. */
    record Resource(Identifier id) implements FontDescription {
    }
}
