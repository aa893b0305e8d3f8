// Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents: only what the mod calls (see README).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A translation key. */
public record TranslatableContents(String key) implements ComponentContents {
    public String getKey() {
        return key;
    }
}
