// Stand-in for the host's net.minecraft.network.chat.FormattedText: only what the mod calls (see README).
package net.minecraft.network.chat;

import java.util.Optional;

/** Text made of styled pieces, visited in order. */
public interface FormattedText {

    /** Receives each piece with its resolved style; a non-empty result stops the visit and is returned. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
