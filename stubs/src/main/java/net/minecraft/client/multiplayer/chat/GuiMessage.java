// Stand-in for the host's net.minecraft.client.multiplayer.chat.GuiMessage: only what the mod calls (see README).
package net.minecraft.client.multiplayer.chat;

public class GuiMessage {
}
