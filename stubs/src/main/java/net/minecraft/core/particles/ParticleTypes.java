// Stand-in for the host's net.minecraft.core.particles.ParticleTypes: only what the stand-in host calls (see README).
package net.minecraft.core.particles;

public class ParticleTypes {
    /** A raindrop's splash on the ground. */
    public static final SimpleParticleType RAIN = new SimpleParticleType();
}
