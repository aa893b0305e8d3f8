// Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents: only what the mod calls (see README).
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
