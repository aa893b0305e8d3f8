// Stand-in for the host's net.minecraft.network.chat.numbers.NumberFormat: only what the mod calls (see README).
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

/** Turns a score into the text shown for it. */
public interface NumberFormat {
    MutableComponent format(int value);
}
