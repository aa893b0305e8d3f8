// Stand-in for the host's net.minecraft.ChatFormatting: only what the mod calls (see README).
package net.minecraft;

public class ChatFormatting {
}
