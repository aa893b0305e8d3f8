/*
 * Compares a schematic placement with the loaded world inside a cube around an origin and returns
 * every cell that differs, plus per-kind tallies and a count of required materials. scan runs up
 * to three attempts, shrinking the radius each time the cell cap is hit. Each attempt clears the
 * shared buffers and counters, walks the clipped box one column at a time, sorts each cell into
 * matched, missing, wrong or extra, and records mismatches through store. snapshot then copies the
 * results into a SchematicDiff. The buffers and counters belong to the instance and are
 * overwritten by every scan, so one scanner should not run two scans at the same time.
 */
package evo.systems.schematic;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Scans loaded chunks around a point and records every cell where the world differs from a
 * schematic placement.
 */
public final class SchematicScanner {

    public static final int WRONG_COLOR = 0xFF4438;

    public static final int EXTRA_COLOR = 0xFF9800;

    /**
     * Starting capacity of the four parallel buffers; store grows them by doubling, never past
     * maxCells.
     */
    private static final int INITIAL_CAPACITY = 4096;

    private static final int MAX_ATTEMPTS = 3;

    private static final int RADIUS_SHRINK_NUMERATOR = 2;

    private static final int RADIUS_SHRINK_DENOMINATOR = 3;

    /**
     * Shifting a block coordinate right by 4 gives its chunk coordinate, 16 blocks per chunk.
     */
    private static final int CHUNK_SHIFT = 4;

    /**
     * positions, kinds, colors and states are parallel arrays: index i describes one recorded
     * cell, and only the first count entries are valid.
     */
    private long[] positions = new long[INITIAL_CAPACITY];

    private byte[] kinds = new byte[INITIAL_CAPACITY];

    private int[] colors = new int[INITIAL_CAPACITY];

    /**
     * Holds the schematic palette index of the expected block, not a block state id.
     */
    private int[] states = new int[INITIAL_CAPACITY];

    /**
     * Counts one per non-matching cell whose expected palette entry has an item, for both missing
     * and wrong cells.
     */
    private final Object2IntOpenHashMap<Item> missingMaterials = new Object2IntOpenHashMap<>();

    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

    private int count;

    private int missingCount;

    private int wrongCount;

    private int extraCount;

    private int matchedCount;

    /**
     * Set by store when a cell is dropped because count already reached maxCells; scan reads it to
     * decide whether to retry.
     */
    private boolean overflow;

    /**
     * Builds a diff around {@code origin}. If the diff blows past {@code maxCells}, the radius is
     * shrunk and the scan retried - up to three times.
     */
    public SchematicDiff scan(ClientLevel level, BlockPos origin, SchematicPlacement placement,
                              int radius, int maxCells, boolean requireProperties, boolean dangerous) {
        // A radius of zero or less is raised to 1.
        int attemptRadius = Math.max(1, radius);
        SchematicDiff diff = null;

        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            diff = attempt(level, origin, placement, attemptRadius, maxCells, requireProperties, dangerous);
            // The first attempt that stays under the cap is returned; if all three overflow, the
            // last, truncated diff is returned.
            if (!this.overflow) return diff;

            // Shrinks the radius to two thirds with integer division, e.g. 48 to 32 to 21; a
            // radius of 1 stays 1.
            attemptRadius = Math.max(1, attemptRadius * RADIUS_SHRINK_NUMERATOR / RADIUS_SHRINK_DENOMINATOR);
        }

        return diff;
    }

    @SuppressWarnings("deprecation")
    private SchematicDiff attempt(ClientLevel level, BlockPos origin, SchematicPlacement placement,
                                  int radius, int maxCells, boolean requireProperties, boolean dangerous) {
        reset();

        Schematic schematic = placement.getData();
        // The scan box is the intersection of the placement bounds, the cube of the given radius
        // and the level's height range; if that intersection is empty the loops never run and the
        // diff is empty.
        int minX = Math.max(placement.minX(), origin.getX() - radius);
        int maxX = Math.min(placement.maxX(), origin.getX() + radius);
        int minY = Math.max(Math.max(placement.minY(), origin.getY() - radius), level.getMinY());
        int maxY = Math.min(Math.min(placement.maxY(), origin.getY() + radius), level.getMaxY());
        int minZ = Math.max(placement.minZ(), origin.getZ() - radius);
        int maxZ = Math.min(placement.maxZ(), origin.getZ() + radius);

        for (int worldZ = minZ; worldZ <= maxZ; worldZ++) {
            for (int worldX = minX; worldX <= maxX; worldX++) {
                // A column in an unloaded chunk is skipped whole, so its cells land in no tally at
                // all.
                if (!level.hasChunk(worldX >> CHUNK_SHIFT, worldZ >> CHUNK_SHIFT)) continue;

                // The local X and Z can each depend on both world X and Z, so they are computed
                // per column and range-checked before the Y loop.
                int localX = placement.toLocalX(worldX, worldZ);
                int localZ = placement.toLocalZ(worldX, worldZ);
                if (localX < 0 || localZ < 0 || localX >= schematic.getSizeX() || localZ >= schematic.getSizeZ()) continue;

                for (int worldY = minY; worldY <= maxY; worldY++) {
                    int localY = placement.toLocalY(worldY);
                    if (localY < 0 || localY >= schematic.getSizeY()) continue;

                    int paletteIndex = schematic.paletteIndex(localX, localY, localZ);
                    BlockState expected = schematic.getPalette()[paletteIndex];
                    cursor.set(worldX, worldY, worldZ);
                    BlockState actual = level.getBlockState(cursor);

                    // Kinds: 0 = missing, 1 = wrong, 2 = extra.
                    if (expected.isAir()) {
                        // Where the schematic expects air, only dangerous mode reports anything: a
                        // solid, fluid-free block becomes an extra cell. Air and fluids there
                        // count as neither matched nor extra.
                        if (dangerous && !actual.isAir() && actual.getFluidState().isEmpty()) {
                            store(worldX, worldY, worldZ, (byte) 2, EXTRA_COLOR, paletteIndex, maxCells);
                            extraCount++;
                        }
                        continue;
                    }

                    // The palette state is passed through placement.transform before comparing, so
                    // the comparison uses the placed orientation rather than the stored one.
                    if (matches(actual, placement.transform(expected), requireProperties)) {
                        matchedCount++;
                        continue;
                    }

                    // Palette entries without an item are not counted as required materials.
                    Item required = schematic.getPaletteItems()[paletteIndex];
                    if (required != Items.AIR) missingMaterials.addTo(required, 1);

                    // Air or a replaceable block counts as missing and takes the palette entry's
                    // color; any other block counts as wrong and takes WRONG_COLOR.
                    if (actual.isAir() || actual.canBeReplaced()) {
                        store(worldX, worldY, worldZ, (byte) 0, schematic.getPaletteColors()[paletteIndex], paletteIndex, maxCells);
                        missingCount++;
                    } else {
                        store(worldX, worldY, worldZ, (byte) 1, WRONG_COLOR, paletteIndex, maxCells);
                        wrongCount++;
                    }
                }
            }
        }

        return snapshot(radius);
    }

    private static boolean matches(BlockState actual, BlockState expected, boolean requireProperties) {
        // With requireProperties the states must be the same instance, so every property must
        // agree; otherwise only the block type is compared.
        return requireProperties ? actual == expected : actual.getBlock() == expected.getBlock();
    }

    private void store(int x, int y, int z, byte kind, int color, int state, int maxCells) {
        // Once the cap is reached the cell is dropped, but the caller still increments its
        // counter, so the tallies cover every cell while the arrays hold at most maxCells.
        if (count >= maxCells) {
            overflow = true;
            return;
        }

        if (count == positions.length) {
            // Doubling is capped at maxCells, e.g. with maxCells 10000 the buffers grow 4096,
            // 8192, 10000. The count check above guarantees count < maxCells here, so newCapacity
            // is always larger than count.
            int newCapacity = Math.min(maxCells, positions.length * 2);
            positions = Arrays.copyOf(positions, newCapacity);
            kinds = Arrays.copyOf(kinds, newCapacity);
            colors = Arrays.copyOf(colors, newCapacity);
            states = Arrays.copyOf(states, newCapacity);
        }

        positions[count] = BlockPos.asLong(x, y, z);
        kinds[count] = kind;
        colors[count] = color;
        states[count] = state;
        count++;
    }

    /**
     * Capacity is kept between scans; only the logical size and tallies are cleared.
     */
    private void reset() {
        count = 0;
        missingCount = wrongCount = extraCount = matchedCount = 0;
        overflow = false;
        missingMaterials.clear();
    }

    private SchematicDiff snapshot(int radius) {
        // The copies are trimmed to count so the diff does not share buffers that the next scan
        // overwrites, and the set allows position lookup without a linear search.
        LongOpenHashSet positionSet = new LongOpenHashSet(count);
        for (int i = 0; i < count; i++) positionSet.add(positions[i]);

        return new SchematicDiff(
                Arrays.copyOf(positions, count),
                Arrays.copyOf(kinds, count),
                Arrays.copyOf(colors, count),
                Arrays.copyOf(states, count),
                count,
                positionSet,
                Schematic.sortDescending(missingMaterials),
                missingCount,
                wrongCount,
                extraCount,
                matchedCount,
                radius
        );
    }
}
