/*
 * Holds one finished comparison result as flat arrays. For each deviating position, its packed
 * block position, kind, colour and state value sit at the same index. Alongside these are the set
 * of occupied positions, a tally of still-missing items, per-kind counts and the radius the scan
 * used. Only the first count slots of each array are meaningful.
 */
package evo.systems.schematic;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.world.item.Item;

/**
 * The comparison of the schematic against the world, published as one immutable snapshot.
 * <p>
 * The entries are held as parallel primitive arrays instead of objects.
 */
@Getter
@AllArgsConstructor
public final class SchematicDiff {

    /**
     * These are the values stored in kinds. The manager's flash detection skips KIND_EXTRA
     * entries.
     */
    public static final byte KIND_MISSING = 0;
    public static final byte KIND_WRONG = 1;
    public static final byte KIND_EXTRA = 2;

    /**
     * A single shared instance stands for "no result", both before the first scan and after any
     * reset. Its set and map are seen by every holder, so they must not be modified.
     */
    public static final SchematicDiff EMPTY = new SchematicDiff(
            new long[0],
            new byte[0],
            new int[0],
            new int[0],
            0,
            new LongOpenHashSet(),
            Object2IntMaps.emptyMap(),
            0,
            0,
            0,
            0,
            0
    );

    /** Parallel arrays of length {@link #count}. */
    private final long[] positions;
    private final byte[] kinds;
    private final int[] colors;
    private final int[] states;
    private final int count;

    private final LongOpenHashSet occupied;

    /** Items still missing. */
    private final Object2IntMap<Item> missingMaterials;

    private final int missingCount;
    private final int wrongCount;
    private final int extraCount;
    private final int matchedCount;
    private final int radius;

    /**
     * Includes missing, wrong and matched cells but leaves out extraCount.
     */
    public int expectedCount() {
        return missingCount + wrongCount + matchedCount;
    }
}
