// Stand-in for the host's net.minecraft.client.multiplayer.chat.GuiMessageSource: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat;

/** Where a chat line came from. */
public enum GuiMessageSource {
    PLAYER,
    SYSTEM
}
