// Stand-in for the host's net.minecraft.world.scores.ReadOnlyScoreInfo: only what the mod calls (see README).
package net.minecraft.world.scores;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

/** One holder's score in one objective. */
public interface ReadOnlyScoreInfo {
    int value();

    default MutableComponent formatValue(NumberFormat format) {
        return format.format(value());
    }
}
