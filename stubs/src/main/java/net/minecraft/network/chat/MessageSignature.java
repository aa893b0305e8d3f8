// Stand-in for the host's net.minecraft.network.chat.MessageSignature: only what the mod calls (see README).
package net.minecraft.network.chat;

/** The signature of a signed chat message. */
public record MessageSignature(byte[] bytes) {
}
