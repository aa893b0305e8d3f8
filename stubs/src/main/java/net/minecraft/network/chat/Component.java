// Stand-in for the host's net.minecraft.network.chat.Component: only what the mod calls (see README).
package net.minecraft.network.chat;

public interface Component extends com.mojang.brigadier.Message {
    /** Hands the text to the consumer with its style resolved against the parent; the stand-in's components are one styled piece. */
    default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        return consumer.accept(getStyle().applyTo(parent), getString());
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    /** A changeable copy with the same text and style. */
    default MutableComponent copy() {
        return new MutableComponent(getString()).setStyle(getStyle());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The stand-in host has no language files, so the text is the key itself. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key, new net.minecraft.network.chat.contents.TranslatableContents(key));
    }

    default ComponentContents getContents() {
        return ComponentContents.EMPTY;
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
