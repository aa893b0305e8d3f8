// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType: only what the stand-in host calls (see README).
package net.minecraft.core.particles;

/** A particle kind with no options of its own. */
public class SimpleParticleType implements ParticleOptions {
}
