// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: only what the mod calls (see README).
package net.minecraft.world.level.levelgen;

/** Per-column top heights of a chunk. */
public class Heightmap {
    /** Which blocks count toward a column's height. */
    public enum Types {
        MOTION_BLOCKING
    }
}
