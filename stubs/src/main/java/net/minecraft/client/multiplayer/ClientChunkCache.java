// Stand-in for the host's net.minecraft.client.multiplayer.ClientChunkCache: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's loaded chunks around the player, within the view radius. */
public class ClientChunkCache {
    private final Level level;
    private int viewRadius = 12;

    public ClientChunkCache(Level level) {
        this.level = level;
    }

    /** The chunks in the view square that hold anything. */
    public int getLoadedChunksCount() {
        int count = 0;
        for (int x = -viewRadius; x <= viewRadius; x++) {
            for (int z = -viewRadius; z <= viewRadius; z++) {
                if (level.hasChunk(x, z)) count++;
            }
        }
        return count;
    }

    /** Unloads the chunk, and its blocks with it. */
    public void drop(net.minecraft.world.level.ChunkPos pos) {
        level.dropChunk(pos.x, pos.z);
    }

    public void updateViewRadius(int viewRadius) {
        this.viewRadius = viewRadius;
    }
}
