// Stand-in for the host's net.minecraft.network.chat.ComponentContents: only what the mod calls (see README).
package net.minecraft.network.chat;

/** What a component is made of: plain text unless it is a translation. */
public interface ComponentContents {
    ComponentContents EMPTY = new ComponentContents() {
    };
}
