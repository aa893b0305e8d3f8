// Stand-in for the host's net.minecraft.network.chat.numbers.StyledFormat: only what the mod calls (see README).
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Writes the score as a plain number. */
public final class StyledFormat implements NumberFormat {
    public static final StyledFormat SIDEBAR_DEFAULT = new StyledFormat();
    public static final StyledFormat PLAYER_LIST_DEFAULT = new StyledFormat();

    @Override
    public MutableComponent format(int value) {
        return Component.literal(String.valueOf(value));
    }
}
