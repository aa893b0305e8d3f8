// Stand-in for the host's shading of block faces by direction: only what the mod calls (see README).
package net.minecraft.world.level;

/** How much each face direction of a block is darkened; the stand-in host shades nothing. */
public class CardinalLighting {
}
