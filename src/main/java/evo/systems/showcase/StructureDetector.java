/*
 * Locates a player-built structure in the client level and reduces it to bounds. detect samples
 * the view ray through rayTarget for an artificial seed block and flood-fills the connected
 * artificial blocks from it. If that finds too little, it uses bestCluster, which floods several
 * seeds around the player and keeps the largest result; surroundings instead samples the terrain
 * surface. Every path ends in subjectOf, which trims sparse layers and then sparse columns around
 * the seed before turning what is left into a SubjectBounds. isArtificial judges every block
 * tested, and isLoaded keeps all reads inside chunks the client holds.
 */
package evo.systems.showcase;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Finds the build the player is looking at by flood-filling its blocks out of the client level. */
public final class StructureDetector {
    /** A looked-at cluster smaller than this is ignored in favour of the nearby search. */
    private static final int MIN_SUBJECT_BLOCKS = 16;

    /** The view ray always reaches at least this far. */
    private static final int LOOK_DISTANCE = 64;

    /**
     * Spacing of ray samples in blocks, four per block; a reach of 64 gives 256 samples.
     */
    private static final double RAY_STEP = 0.25;
    /**
     * Shift from block to chunk coordinate, 16 blocks per chunk; an arithmetic shift floors, so x
     * = -1 maps to chunk -1, not 0.
     */
    private static final int BLOCK_SHIFT = 4;

    /** How far a diagonal neighbour is still kin. */
    private static final int NEIGHBOUR_REACH = 1;

    /** Vertical reach of the search around the player. */
    private static final int GROUND_SEARCH_UP = 12;

    /** Horizontal reach of the search around the player. */
    private static final int GROUND_SEARCH_SIDE = 20;

    /** Initial capacity of the flood's sets, lists and queues. */
    private static final int FLOOD_INITIAL_CAPACITY = 1024;

    /** The most clusters the search around the player floods. */
    private static final int MAX_CLUSTERS = 12;

    /** The fewest blocks a layer or column needs to count as part of the subject. */
    private static final int MIN_LAYER_BLOCKS = 4;

    /** A layer or column needs at least this fraction of all blocks to count. */
    private static final int LAYER_DIVISOR = 500;

    /** Block tags that count as natural terrain. */
    private static final TagKey<Block>[] NATURAL_TAGS = naturalTags();

    /** Natural blocks the tags above do not cover. */
    private static final Set<Block> NATURAL_BLOCKS = naturalBlocks();

    private StructureDetector() {}

    /** Whether a block looks man-made: anything that is not air, does not hold fluid and is not natural terrain. */
    public static boolean isArtificial(BlockState state) {
        // Fluid-holding blocks are rejected too, including waterlogged ones, so water and lava
        // never join a cluster.
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        // Tags are checked before the explicit set; a block matching either counts as terrain.
        for (TagKey<Block> tag : NATURAL_TAGS) if (state.is(tag)) return false;
        return !NATURAL_BLOCKS.contains(state.getBlock());
    }

    /**
     * The structure the player is looking at — a whole connected build, not one exposed block.
     *
     * @param request the block budget for the flood-fill
     */
    public static SubjectBounds detect(ClientLevel level, Player player, int radius, int request) {
        // The radius only bounds the flood sideways around the hit, so even a small radius lets
        // the player aim at a build up to LOOK_DISTANCE blocks away.
        int reach = Math.max(radius, LOOK_DISTANCE);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);

        BlockPos seed = rayTarget(level, eye, look, reach);
        if (seed != null) {
            var subject = new LongArrayList(FLOOD_INITIAL_CAPACITY);
            flood(level, seed, radius, request, new LongOpenHashSet(FLOOD_INITIAL_CAPACITY), subject);
            // A hit on a few stray blocks, say a fence of 10, fails the 16-block minimum and drops
            // through to the search around the player instead of returning a tiny subject.
            if (subject.size() >= MIN_SUBJECT_BLOCKS) return subjectOf(subject, seed);
        }
        // Nothing usable in view: fall back to the largest artificial cluster near the player.
        return bestCluster(level, player.blockPosition(), radius, request);
    }

    /**
     * First artificial block along the view ray, or {@code null} if the ray is blocked by another
     * block, leaves loaded chunks or finds nothing.
     */
    public static BlockPos rayTarget(ClientLevel level, Vec3 eye, Vec3 look, int reach) {
        var cursor = new BlockPos.MutableBlockPos(); // one cursor for the whole ray
        long last = Long.MIN_VALUE; // the previously checked block
        // Sampling runs from t = 0.25, one step past the eye, out to t = reach.
        int steps = (int) (reach / RAY_STEP);
        for (int i = 1; i <= steps; i++) {
            double t = i * RAY_STEP;
            cursor.set(eye.x + look.x * t, eye.y + look.y * t, eye.z + look.z * t);
            long key = cursor.asLong();
            // Consecutive samples usually fall in the same block; comparing packed keys tests each
            // block once per pass of the ray through it.
            if (key == last) continue;
            last = key;
            // An unloaded chunk ends the search with no target.
            if (!isLoaded(level, cursor)) return null;
            BlockState state = level.getBlockState(cursor);
            // The cursor is reused for every sample, so the hit is copied before it is returned.
            if (isArtificial(state)) return cursor.immutable();
            // Natural blocks that do not block the view let the ray continue to a build behind
            // them; a view-blocking one, such as terrain, ends it.
            if (state.isViewBlocking(level, cursor)) return null; // the view is blocked
        }
        return null;
    }

    /**
     * The largest artificial cluster within reach, for a player who is not looking at anything.
     *
     * <p>Floods at most {@link #MAX_CLUSTERS} clusters.
     */
    public static SubjectBounds bestCluster(ClientLevel level, BlockPos origin, int radius, int budget) {
        // One visited set is shared by all floods, so a block taken by one cluster, or already
        // rejected, is never a seed or member of a later one; blocks queued but left behind when a
        // flood hits its budget also stay marked.
        var visited = new LongOpenHashSet(FLOOD_INITIAL_CAPACITY);
        var cursor = new BlockPos.MutableBlockPos();
        LongArrayList best = null;
        BlockPos bestSeed = null;
        int clusters = 0;
        // From the top down, so that of equally large clusters the higher one wins.
        scan:
        for (int dy = GROUND_SEARCH_UP; dy >= -GROUND_SEARCH_UP; dy--)
            for (int dx = -GROUND_SEARCH_SIDE; dx <= GROUND_SEARCH_SIDE; dx++)
                for (int dz = -GROUND_SEARCH_SIDE; dz <= GROUND_SEARCH_SIDE; dz++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    // Seeds must be unvisited, loaded and artificial; the order of the checks
                    // means block state is read only in loaded chunks.
                    if (visited.contains(cursor.asLong()) || !isLoaded(level, cursor) || !isArtificial(level.getBlockState(cursor))) continue;
                    var list = new LongArrayList(FLOOD_INITIAL_CAPACITY);
                    // The mutable cursor is passed as origin; flood reads its coordinates only at
                    // the start and uses its own cursor, so this one is unchanged afterwards and
                    // can be copied as the seed.
                    flood(level, cursor, radius, budget, visited, list);
                    clusters++;
                    // Strict greater-than keeps the earlier cluster on a tie; as the scan runs top
                    // down, that is the higher seed.
                    if (best == null || list.size() > best.size()) {
                        best = list;
                        bestSeed = cursor.immutable();
                    }
                    // The scan covers 25 layers of 41 by 41 columns, but stops after twelve floods
                    // whatever their sizes, capping the work at twelve budgets.
                    if (clusters >= MAX_CLUSTERS) break scan;
                }
        return best == null ? null : subjectOf(best, bestSeed);
    }

    /**
     * Flood-fill a connected run of artificial blocks (26-connectivity, i.e. touching including
     * corners) within a horizontal radius, collecting packed positions.
     *
     * @param visited blocks already seen; they are not entered again
     * @param found   the result: packed {@link BlockPos} positions
     */
    public static void flood(ClientLevel level, BlockPos origin, int radius, int maxBlocks, LongOpenHashSet visited, LongArrayList found) {
        // Only X and Z are confined to a box of side 2·radius+1 around the origin; radius 8 at x =
        // 100 admits x 92 to 108.
        int minX = origin.getX() - radius, maxX = origin.getX() + radius;
        int minZ = origin.getZ() - radius, maxZ = origin.getZ() + radius;
        // Y is bounded by the level's build limits instead, so a tall build is followed top to
        // bottom.
        int minY = level.getMinY(), maxY = level.getMaxY();

        var pending = new LongArrayFIFOQueue(FLOOD_INITIAL_CAPACITY);
        var cursor = new BlockPos.MutableBlockPos(); // the neighbour we are inspecting
        long originKey = origin.asLong();
        // The origin is entered without an artificial test, so callers pass an artificial block;
        // marking it visited first keeps its neighbours from queueing it again.
        visited.add(originKey);
        pending.enqueue(originKey);

        // The budget caps found, not pending: when it is reached, queued blocks stay unadded but
        // marked visited. Because the fill is breadth-first, the cut drops the blocks furthest
        // from the origin in steps.
        while (!pending.isEmpty() && found.size() < maxBlocks) {
            long key = pending.dequeueLong();
            int cx = BlockPos.getX(key), cy = BlockPos.getY(key), cz = BlockPos.getZ(key);
            // Every dequeued key was tested artificial when queued, apart from the origin, so
            // found holds only cluster blocks.
            found.add(key);
            for (int dx = -NEIGHBOUR_REACH; dx <= NEIGHBOUR_REACH; dx++) {
                int x = cx + dx;
                if (x < minX || x > maxX) continue;
                for (int dy = -NEIGHBOUR_REACH; dy <= NEIGHBOUR_REACH; dy++) {
                    int y = cy + dy;
                    if (y < minY || y > maxY) continue;
                    for (int dz = -NEIGHBOUR_REACH; dz <= NEIGHBOUR_REACH; dz++) {
                        int z = cz + dz;
                        if (z < minZ || z > maxZ || (dx == 0 && dy == 0 && dz == 0)) continue;
                        long nKey = BlockPos.asLong(x, y, z);
                        // add returns false for a duplicate, so each position is tested once per
                        // visited set; rejected neighbours stay marked too and are not looked up
                        // again.
                        if (!visited.add(nKey)) continue; // already seen
                        cursor.set(x, y, z);
                        // Both checks run per neighbour because the 26-neighbourhood can cross
                        // into an unloaded chunk at any edge.
                        if (isLoaded(level, cursor) && isArtificial(level.getBlockState(cursor))) {
                            pending.enqueue(nKey);
                        }
                    }
                }
            }
        }
    }

    /** The terrain surface around {@code center}: the top motion-blocking block of every loaded
     * column within the radius, or {@code null} if there is none. */
    public static SubjectBounds surroundings(ClientLevel level, BlockPos center, int radius) {
        // Same horizontal box as flood, but one sample per column, so the result has at most
        // (2·radius+1)² entries; radius 10 gives up to 441.
        int minX = center.getX() - radius, maxX = center.getX() + radius;
        int minZ = center.getZ() - radius, maxZ = center.getZ() + radius;
        int minY = level.getMinY();
        var surface = new LongArrayList(FLOOD_INITIAL_CAPACITY);
        for (int x = minX; x <= maxX; x++)
            for (int z = minZ; z <= maxZ; z++) {
                // Columns in chunks the client lacks are skipped rather than counted as empty.
                if (!level.hasChunk(x >> BLOCK_SHIFT, z >> BLOCK_SHIFT)) continue;
                // The heightmap gives the first free y above the highest motion-blocking block, so
                // minus one is that block itself.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                // A top below the level's minimum y means the column has no such block, and it is
                // left out.
                if (top >= minY) surface.add(BlockPos.asLong(x, top, z));
            }
        // The center serves as seed, so trimming keeps the runs of layers and columns around it.
        return surface.isEmpty() ? null : subjectOf(surface, center);
    }

    /**
     * Bounds of a block cluster, trimmed to the run of well-filled layers and then columns around
     * {@code seed}, or {@code null} for an empty cluster.
     */
    public static SubjectBounds subjectOf(LongArrayList blocks, BlockPos seed) {
        int size = blocks.size();
        // Empty input returns before the min/max loop, which would otherwise leave inverted bounds
        // and negative array sizes.
        if (size == 0) return null;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            long key = blocks.getLong(i);
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        // Sparse layers are cut off first, then sparse columns within the kept layers.
        int[] layers = new int[maxY - minY + 1];
        // Blocks are counted per y layer, indexed from minY; a cluster spanning y 60 to 70 gets
        // eleven slots.
        for (int i = 0; i < size; i++) layers[BlockPos.getY(blocks.getLong(i)) - minY]++;
        // The seed's y picks which run of dense layers survives; a layer thinner than the
        // threshold, such as a few posts under a platform, cuts the run, and everything past it is
        // dropped even where it grows dense again.
        int[] yRun = significantRun(layers, seed.getY() - minY, layerThreshold(size));
        int lowY = minY + yRun[0], highY = minY + yRun[1];

        int[] columnsX = new int[maxX - minX + 1];
        int[] columnsZ = new int[maxZ - minZ + 1];
        int kept = 0;
        // Columns are counted only over blocks in the kept layers, so a dropped layer's spread
        // cannot widen the footprint; X and Z are tallied separately, each as a projection of all
        // kept blocks.
        for (int i = 0; i < size; i++) {
            long key = blocks.getLong(i);
            int y = BlockPos.getY(key);
            if (y < lowY || y > highY) continue;
            columnsX[BlockPos.getX(key) - minX]++;
            columnsZ[BlockPos.getZ(key) - minZ]++;
            kept++;
        }
        // The threshold is recomputed from the kept count, which is also what the bounds report as
        // blocks, though X and Z trimming may leave fewer inside.
        int threshold = layerThreshold(kept);
        int[] xRun = significantRun(columnsX, seed.getX() - minX, threshold);
        int[] zRun = significantRun(columnsZ, seed.getZ() - minZ, threshold);
        int lowX = minX + xRun[0], highX = minX + xRun[1];
        int lowZ = minZ + zRun[0], highZ = minZ + zRun[1];

        // Half extents of the kept block range, measured over whole blocks.
        double halfX = (highX - lowX + 1) * 0.5;
        double halfY = (highY - lowY + 1) * 0.5;
        double halfZ = (highZ - lowZ + 1) * 0.5;
        // Centers sit halfway through the kept range: blocks 10 to 13 give half 2.0 and center
        // 12.0. The record takes halfX, halfZ, then the vertical half extent, so halfY goes last
        // among the extents.
        return new SubjectBounds(lowX + halfX, lowY + halfY, lowZ + halfZ, halfX, halfZ, halfY, kept);
    }

    /** The fewest blocks a layer or column of a cluster of {@code blocks} needs to count. */
    private static int layerThreshold(int blocks) {
        // Integer division: 1,000 blocks give 2, so the floor of 4 applies; 3,000 give 6. The
        // floor decides for any cluster up to 2,499 blocks.
        return Math.max(MIN_LAYER_BLOCKS, blocks / LAYER_DIVISOR);
    }

    /** The contiguous run of entries at or above {@code threshold} around {@code index}, as
     * {@code {start, end}}; the whole range if no entry qualifies. */
    private static int[] significantRun(int[] counts, int index, int threshold) {
        // Clamping lets a seed outside the counted range, such as a surroundings center above the
        // surface, start from the nearest end.
        int start = Math.clamp(index, 0, counts.length - 1);
        // Example: counts {5,1,6,7,2}, index 1, threshold 4. Slot 1 fails, the nearest search
        // finds slot 0 first, and the run is {0,0}, not the denser run from 2 to 3.
        if (counts[start] < threshold) start = nearestSignificant(counts, start, threshold);
        // With no slot dense enough, nothing is trimmed on this axis.
        if (start < 0) return new int[]{0, counts.length - 1};
        int low = start, high = start;
        while (low > 0 && counts[low - 1] >= threshold) low--;
        while (high < counts.length - 1 && counts[high + 1] >= threshold) high++;
        return new int[]{low, high};
    }

    /** The entry nearest {@code index} at or above {@code threshold}, lower side first; -1 if none. */
    private static int nearestSignificant(int[] counts, int index, int threshold) {
        // The distance grows by one each step and the lower side is tested first at each distance,
        // so ties go down; d up to counts.length - 1 reaches every slot from any start.
        for (int d = 1; d < counts.length; d++) {
            int below = index - d;
            if (below >= 0 && counts[below] >= threshold) return below;
            int above = index + d;
            if (above < counts.length && counts[above] >= threshold) return above;
        }
        return -1;
    }

    /**
     * The same chunk test surroundings uses, applied to a block position.
     */
    private static boolean isLoaded(ClientLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> BLOCK_SHIFT, pos.getZ() >> BLOCK_SHIFT);
    }

    /**
     * Built as a raw array, since a generic array cannot be created directly; every entry is a
     * block tag.
     */
    private static TagKey<Block>[] naturalTags() {
        return new TagKey[]{BlockTags.REPLACEABLE, BlockTags.DIRT, BlockTags.MUD, BlockTags.GRASS_BLOCKS,
                BlockTags.SAND, BlockTags.BASE_STONE_OVERWORLD, BlockTags.BASE_STONE_NETHER,
                BlockTags.STONE_ORE_REPLACEABLES, BlockTags.DEEPSLATE_ORE_REPLACEABLES, BlockTags.GOLD_ORES,
                BlockTags.IRON_ORES, BlockTags.COPPER_ORES, BlockTags.LEAVES, BlockTags.OVERWORLD_NATURAL_LOGS,
                BlockTags.FLOWERS, BlockTags.SMALL_FLOWERS, BlockTags.CROPS, BlockTags.CAVE_VINES, BlockTags.CORALS,
                BlockTags.CORAL_BLOCKS, BlockTags.CORAL_PLANTS, BlockTags.WALL_CORALS, BlockTags.SPELEOTHEMS,
                BlockTags.MOSS_BLOCKS, BlockTags.NYLIUM, BlockTags.WART_BLOCKS, BlockTags.BADLANDS_TERRACOTTA,
                BlockTags.ICE, BlockTags.SNOW};
    }

    /**
     * Set.of rejects duplicate elements, so listing a block twice makes class initialisation fail.
     */
    private static Set<Block> naturalBlocks() {
        return Set.of(new Block[]{Blocks.BEDROCK, Blocks.GRAVEL, Blocks.CLAY, Blocks.OBSIDIAN, Blocks.ROOTED_DIRT,
                Blocks.DIRT_PATH, Blocks.NETHERRACK, Blocks.BASALT, Blocks.SMOOTH_BASALT, Blocks.BLACKSTONE,
                Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.END_STONE, Blocks.MAGMA_BLOCK, Blocks.GLOWSTONE,
                Blocks.SANDSTONE, Blocks.RED_SANDSTONE, Blocks.PACKED_ICE, Blocks.BLUE_ICE, Blocks.POWDER_SNOW,
                Blocks.SNOW_BLOCK, Blocks.CALCITE, Blocks.TUFF, Blocks.DRIPSTONE_BLOCK, Blocks.POINTED_DRIPSTONE,
                Blocks.AMETHYST_BLOCK, Blocks.BUDDING_AMETHYST, Blocks.AMETHYST_CLUSTER, Blocks.SMALL_AMETHYST_BUD,
                Blocks.MEDIUM_AMETHYST_BUD, Blocks.LARGE_AMETHYST_BUD, Blocks.SCULK, Blocks.SCULK_VEIN,
                Blocks.SCULK_CATALYST, Blocks.SCULK_SENSOR, Blocks.SCULK_SHRIEKER, Blocks.MOSS_CARPET,
                Blocks.GLOW_LICHEN, Blocks.VINE, Blocks.COBWEB, Blocks.CACTUS, Blocks.SUGAR_CANE, Blocks.BAMBOO,
                Blocks.KELP, Blocks.KELP_PLANT, Blocks.SEAGRASS, Blocks.TALL_SEAGRASS, Blocks.DEAD_BUSH,
                Blocks.HANGING_ROOTS, Blocks.BIG_DRIPLEAF, Blocks.SMALL_DRIPLEAF, Blocks.SPORE_BLOSSOM, Blocks.AZALEA,
                Blocks.FLOWERING_AZALEA, Blocks.MANGROVE_ROOTS, Blocks.MUDDY_MANGROVE_ROOTS, Blocks.MANGROVE_LOG,
                Blocks.CHERRY_LOG, Blocks.PALE_OAK_LOG, Blocks.CRIMSON_STEM, Blocks.WARPED_STEM, Blocks.SHROOMLIGHT,
                Blocks.BROWN_MUSHROOM, Blocks.RED_MUSHROOM, Blocks.BROWN_MUSHROOM_BLOCK, Blocks.RED_MUSHROOM_BLOCK,
                Blocks.MUSHROOM_STEM, Blocks.CHORUS_PLANT, Blocks.CHORUS_FLOWER, Blocks.TWISTING_VINES,
                Blocks.WEEPING_VINES, Blocks.CRIMSON_ROOTS, Blocks.WARPED_ROOTS, Blocks.COAL_ORE,
                Blocks.DEEPSLATE_COAL_ORE, Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.LAPIS_ORE,
                Blocks.DEEPSLATE_LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.EMERALD_ORE,
                Blocks.DEEPSLATE_EMERALD_ORE, Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_GOLD_ORE, Blocks.ANCIENT_DEBRIS});
    }
}
