// Stand-in for the host's net.minecraft.server.level.ParticleStatus: only what the stand-in host calls (see README).
package net.minecraft.server.level;

/** How many particles the player wants: all, fewer, or the fewest. */
public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
