/*
 * Holds a decoded schematic and precomputes everything later lookups need, once, in the
 * constructor: an item and a map colour for each palette entry, the count of non-air cells, and a
 * tally of required items ordered by count. Callers check a local position with contains, then
 * read its palette index or block state from the flat index array. Neither accessor checks bounds
 * itself. The palette and index arrays are stored as passed in, not copied, so callers must not
 * change them after construction.
 */
package evo.systems.schematic;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * One loaded schematic: a block palette plus a dense index array over a local `sizeX × sizeY × sizeZ` grid.
 */
@Getter
public final class Schematic {

    /**
     * Grey used for any palette entry whose block reports MapColor.NONE, so that entry still gets
     * a visible colour.
     */
    private static final int NEUTRAL_COLOR = 0x9E9E9E;

    private final String name;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    /** Palette entries. */
    private final BlockState[] palette;
    /** Cached item per palette entry; {@link Items#AIR} for air entries. */
    private final Item[] paletteItems;
    /** Cached map colour per palette entry. */
    private final int[] paletteColors;
    /** `(y * sizeZ + z) * sizeX + x` → palette index. */
    private final int[] indices;

    /** Non-air cell count. */
    private final int blockCount;
    /** Items required to build it, sorted by count descending. */
    private final Object2IntMap<Item> requiredMaterials;

    /** Distinct palette entries this game version does not recognise, and an example of one. */
    private final int unknownStates;
    private final String unknownExample;

    /**
     * Every value in indices must be a valid position in palette, or the tally loop below throws
     * an index error.
     */
    public Schematic(
            String name,
            int sizeX,
            int sizeY,
            int sizeZ,
            BlockState[] palette,
            int[] indices,
            int unknownStates,
            String unknownExample
    ) {
        this.name = name;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.indices = indices;
        this.unknownStates = unknownStates;
        this.unknownExample = unknownExample;

        this.paletteItems = new Item[palette.length];
        this.paletteColors = new int[palette.length];
        for (int index = 0; index < palette.length; index++) {
            var state = palette[index];
            // Air entries map to Items.AIR directly. A non-air block can still return AIR from
            // asItem when it has no item form.
            paletteItems[index] = state.isAir() ? Items.AIR : state.getBlock().asItem();
            paletteColors[index] = state.getBlock().defaultMapColor() == MapColor.NONE
                    ? NEUTRAL_COLOR
                    : state.getBlock().defaultMapColor().col;
        }

        var tally = new Object2IntOpenHashMap<Item>();
        int solids = 0;
        // Every non-air cell counts toward blockCount, but only cells whose block has a real item
        // reach the tally. So blockCount can be larger than the sum of requiredMaterials.
        for (int index : indices) {
            if (palette[index].isAir()) {
                continue;
            }
            solids++;
            var item = paletteItems[index];
            if (item != Items.AIR) {
                tally.addTo(item, 1);
            }
        }
        this.blockCount = solids;
        this.requiredMaterials = sortDescending(tally);
    }

    /**
     * Counts every cell of the bounding grid, air included, so it matches the expected length of
     * indices rather than blockCount.
     */
    public int volume() {
        return sizeX * sizeY * sizeZ;
    }

    public boolean contains(int localX, int localY, int localZ) {
        return localX >= 0
                && localY >= 0
                && localZ >= 0
                && localX < sizeX
                && localY < sizeY
                && localZ < sizeZ;
    }

    /**
     * The layout is Y first, then Z, then X. For example, with sizeX 4 and sizeZ 3, cell (1, 2, 2)
     * sits at (2*3+2)*4+1 = 33. There is no bounds check, so call contains first.
     */
    public int paletteIndex(int localX, int localY, int localZ) {
        return indices[(localY * sizeZ + localZ) * sizeX + localX];
    }

    public BlockState state(int localX, int localY, int localZ) {
        return palette[paletteIndex(localX, localY, localZ)];
    }

    /**
     * Copies the entries into a list, sorts them by count from high to low, and reinserts them
     * into a linked map so that iteration follows that order. For example, {stone=5, dirt=9}
     * iterates as dirt 9, then stone 5. List.sort is stable, so equal counts keep the source map's
     * iteration order.
     */
    public static Object2IntMap<Item> sortDescending(Object2IntMap<Item> tally) {
        List<Object2IntMap.Entry<Item>> entries = new ArrayList<>(tally.object2IntEntrySet());
        entries.sort((left, right) -> Integer.compare(right.getIntValue(), left.getIntValue()));
        var sorted = new Object2IntLinkedOpenHashMap<Item>(entries.size());
        for (var entry : entries) {
            sorted.put(entry.getKey(), entry.getIntValue());
        }
        return sorted;
    }
}
