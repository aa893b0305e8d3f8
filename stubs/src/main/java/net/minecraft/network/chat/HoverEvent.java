// Stand-in for the host's net.minecraft.network.chat.HoverEvent: only what the mod calls (see README).
package net.minecraft.network.chat;

/** What hovering a piece of chat text shows. */
public interface HoverEvent {
    /** A tooltip of text. */
    record ShowText(Component value) implements HoverEvent {
    }
}
