// Stand-in for the host's net.minecraft.world.level.ChunkPos: only what the mod calls (see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk's column, in chunk coordinates (16 blocks each). */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The larger of the x and z distances to the other chunk, in chunks. */
    public int getChessboardDistance(ChunkPos other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }
}
