// Stand-in for the host's net.minecraft.world.level.Level: only what the mod calls (see README).
package net.minecraft.world.level;

public class Level implements BlockAndTintGetter {
    private final net.minecraft.world.level.storage.LevelData levelData = new net.minecraft.world.level.storage.LevelData();

    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return levelData;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Entities other than except whose bounding box touches the area and that pass the filter. */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : allEntities()) {
            net.minecraft.world.phys.AABB box = entity.getBoundingBox();
            if (entity != except && box.maxX >= area.minX && box.minX <= area.maxX && box.maxY >= area.minY
                    && box.minY <= area.maxY && box.maxZ >= area.minZ && box.minZ <= area.maxZ && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Every entity of the level; the base level holds none. */
    protected Iterable<net.minecraft.world.entity.Entity> allEntities() {
        return java.util.List.of();
    }

    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD =
            new net.minecraft.resources.ResourceKey<>(net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));

    /** The dimension the stand-in host says this level is. */
    public net.minecraft.resources.ResourceKey<Level> dimension = OVERWORLD;

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** Blocks the stand-in host or the mod placed, by packed position; everything else is air. */
    private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState> blocks = new java.util.HashMap<>();
    /** Chunks that hold at least one placed block, by packed chunk x/z. */
    private final java.util.Set<Long> chunks = new java.util.HashSet<>();
    /** Ticks since the level started; the stand-in host advances it. */
    public long gameTime;

    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    /** Places a state; air removes the entry. The flags of the host are accepted and ignored. */
    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (state.isAir()) {
            blocks.remove(pos.asLong());
        } else {
            blocks.put(pos.asLong(), state);
        }
        chunks.add(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        return true;
    }

    /** Every position that holds a block, for the stand-in host's block model pass. */
    public java.util.List<net.minecraft.core.BlockPos> blockPositions() {
        return blocks.keySet().stream().map(net.minecraft.core.BlockPos::of).toList();
    }

    /** The stand-in's unloading of a chunk (ClientChunkCache.drop): its blocks go with it. */
    public void dropChunk(int chunkX, int chunkZ) {
        blocks.keySet().removeIf(key -> net.minecraft.core.BlockPos.getX(key) >> 4 == chunkX && net.minecraft.core.BlockPos.getZ(key) >> 4 == chunkZ);
        chunks.remove(chunkKey(chunkX, chunkZ));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.contains(chunkKey(chunkX, chunkZ));
    }

    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** One above the highest non-air block of the column, or the bottom of the level in an empty column. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= MIN_Y; y--) {
            if (blocks.containsKey(net.minecraft.core.BlockPos.asLong(x, y, z))) return y + 1;
        }
        return MIN_Y;
    }

    /**
     * Walks the ray block by block and stops at the first block that counts for the context: any
     * non-air block for OUTLINE, solid blocks otherwise. The hit is on the face the ray entered by.
     */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ);
        double t = 0.0;
        net.minecraft.core.Direction face = net.minecraft.core.Direction.UP;
        while (t <= 1.0) {
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            boolean stops = context.block() == ClipContext.Block.OUTLINE ? !state.isAir()
                    : state.isViewBlocking(this, pos);
            if (stops) {
                return new net.minecraft.world.phys.BlockHitResult(from.lerp(to, t), face, pos, false);
            }
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX; tMaxX += tDeltaX; x += stepX;
                face = stepX > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY; tMaxY += tDeltaY; y += stepY;
                face = stepY > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
            } else {
                t = tMaxZ; tMaxZ += tDeltaZ; z += stepZ;
                face = stepZ > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, face, net.minecraft.core.BlockPos.containing(to));
    }

    /** Rain and thunder strength, 0 to 1; the stand-in host sets them. */
    public float rainLevel;
    public float thunderLevel;

    /** The level's world clocks; the stand-in's levels keep theirs on the client's clock manager. */
    private final net.minecraft.client.ClientClockManager clockManager = new net.minecraft.client.ClientClockManager();

    /** The clock the time of day is read from: the overworld's (the stand-in's clocks carry no value of their own). */
    private static final net.minecraft.core.Holder<Object> DEFAULT_CLOCK = new net.minecraft.core.Holder.Reference<>(
            new net.minecraft.resources.ResourceKey<>(net.minecraft.resources.Identifier.withDefaultNamespace("overworld")), new Object());

    public net.minecraft.client.ClientClockManager clockManager() {
        return clockManager;
    }

    /** The time of day in ticks, read from the default clock. */
    public long getDefaultClockTime() {
        return clockManager.getTotalTicks(DEFAULT_CLOCK);
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel;
    }
    public long getGameTime() {
        return gameTime;
    }

    public net.minecraft.resources.ResourceKey<Level> dimension() {
        return dimension;
    }
}
