// Stand-in for the host's net.minecraft.network.chat.Style: only what the mod calls (see README).
package net.minecraft.network.chat;

public class Style {
}
