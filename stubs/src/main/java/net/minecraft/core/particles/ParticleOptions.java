// Stand-in for the host's net.minecraft.core.particles.ParticleOptions: only what the stand-in host calls (see README).
package net.minecraft.core.particles;

/** What a particle is. */
public interface ParticleOptions {
}
