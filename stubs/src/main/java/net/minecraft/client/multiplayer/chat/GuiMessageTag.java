// Stand-in for the host's net.minecraft.client.multiplayer.chat.GuiMessageTag: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat;

/** The mark beside a chat line, such as a system or not-secure message; its indicator colour. */
public record GuiMessageTag(int indicatorColor) {
}
