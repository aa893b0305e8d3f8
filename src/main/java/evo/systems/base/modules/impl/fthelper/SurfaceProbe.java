/*
 * Answers, for a horizontal point and an integer base height, the y at which a shape should rest
 * on the nearest standing spot. prepare must run with the current level before surface, since scan
 * reads blocks from the level stored there and without one answers the base itself. surface packs
 * column and base into a long key and memoizes scan's result, while prepare and reset empty the
 * map.
 */
package evo.systems.base.modules.impl.fthelper;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds the ground a circle or sphere should sit on, searching vertically from a base height.
 * Results are cached by block column and base height, so each column is scanned once.
 * Cleared on world change or after a short lifetime so changed blocks drop out quickly.
 */
final class SurfaceProbe {

    // how far above and below the base a standing spot is searched
    private static final int SEARCH_DEPTH = 8;

    // collision shapes taller than a full block (fences, walls) count as passable
    private static final double FULL_BLOCK_HEIGHT = 1.001;

    /**
     * Measured from the last clear, not per entry: prepare moves cachedAt only when it clears, so
     * every entry lives at most this long.
     */
    private static final long CACHE_LIFETIME_MS = 750L;
    private static final int INITIAL_CAPACITY = 1024;

    // column key layout: 26 horizontal bits apiece above the 12-bit vertical field
    private static final int X_SHIFT = 38;
    private static final int Z_SHIFT = 12;
    /**
     * Masking keeps the low 26 bits of each block coordinate and 12 of the base, so negative
     * values fit; e.g. blockX -1 becomes 2^26-1 before its shift. Coordinates 2^26 apart, or bases
     * 4096 apart, share a key.
     */
    private static final long HORIZONTAL_MASK = (1L << 26) - 1L;
    private static final long VERTICAL_MASK = (1L << 12) - 1L;

    // rounds a height to its integer base, so heights that jitter within +-0.5 name the
    // same base
    static int baseOf(final double y) {
        return Mth.floor(y + 0.5);
    }

    private final Long2FloatOpenHashMap surfaceByColumn = new Long2FloatOpenHashMap(INITIAL_CAPACITY);

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    private Level cachedLevel;
    private long cachedAt;

    SurfaceProbe() {
        // NaN marks a missing entry; scan never returns NaN, so a stored value is never mistaken
        // for a miss.
        surfaceByColumn.defaultReturnValue(Float.NaN);
    }

    /**
     * Drops the cache when the world changed or {@code CACHE_LIFETIME_MS} elapsed.
     */
    void prepare(final Level level, final long now) {
        if (level != cachedLevel || now - cachedAt > CACHE_LIFETIME_MS) {
            surfaceByColumn.clear();
            cachedLevel = level;
            cachedAt = now;
        }
    }

    void reset() {
        surfaceByColumn.clear();
        cachedLevel = null;
    }

    /**
     * @return y to sit at, cached per column and base height
     */
    float surface(final double x, final double z, final int baseY) {
        final int blockX = Mth.floor(x);
        final int blockZ = Mth.floor(z);
        final long column = ((blockX & HORIZONTAL_MASK) << X_SHIFT)
                | ((blockZ & HORIZONTAL_MASK) << Z_SHIFT)
                | (baseY & VERTICAL_MASK);
        float surface = surfaceByColumn.get(column);
        if (!Float.isNaN(surface)) {
            return surface;
        }

        surface = scan(blockX, blockZ, baseY);
        surfaceByColumn.put(column, surface);
        return surface;
    }

    // checks alternately below and above the base for the nearest standing spot within
    // SEARCH_DEPTH (solid deck under a clear block); the base itself is the answer when
    // none is found
    private float scan(final int x, final int z, final int baseY) {
        if (cachedLevel == null) {
            return baseY;
        }

        // Drop 0 tests the base once; each later drop tests below before above, so with base 64
        // the order is 64, 63, 65, 62, 66 and on to 56 and 72, and ties favor the lower spot.
        for (int drop = 0; drop <= SEARCH_DEPTH; drop++) {
            final float down = standingHeight(x, baseY - drop, z);
            if (!Float.isNaN(down)) {
                return down;
            }

            if (drop != 0) {
                final float up = standingHeight(x, baseY + drop, z);
                if (!Float.isNaN(up)) {
                    return up;
                }
            }
        }

        return baseY;
    }

    // y to stand at when the deck is at `floor`, or NaN when there is no deck there
    private float standingHeight(final int x, final int floor, final int z) {
        probe.set(x, floor, z);
        final BlockState above = cachedLevel.getBlockState(probe);
        if (!isPassable(above, above.getCollisionShape(cachedLevel, probe))) {
            return Float.NaN;
        }

        probe.set(x, floor - 1, z);
        final BlockState below = cachedLevel.getBlockState(probe);
        final VoxelShape deck = below.getCollisionShape(cachedLevel, probe);
        if (isPassable(below, deck)) {
            return Float.NaN;
        }

        // The deck's collision top sets the height: a full block under floor 64 gives 64.0, a
        // bottom slab gives 63.5.
        return (float) (floor - 1 + deck.max(Direction.Axis.Y));
    }

    private static boolean isPassable(final BlockState state, final VoxelShape shape) {
        // Leaves count as passable despite their collision, and the small tolerance over 1.0 keeps
        // full blocks solid while fences and walls, at 1.5, pass.
        return shape.isEmpty()
                || state.is(BlockTags.LEAVES)
                || shape.max(Direction.Axis.Y) > FULL_BLOCK_HEIGHT;
    }

}
