// Stand-in for the host's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final net.minecraft.resources.Identifier location;
    protected final net.minecraft.sounds.SoundSource source;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected boolean looping;
    protected int delay;

    protected AbstractSoundInstance(net.minecraft.resources.Identifier location, net.minecraft.sounds.SoundSource source,
            net.minecraft.util.RandomSource random) {
        this.location = location;
        this.source = source;
    }

    @Override
    public net.minecraft.resources.Identifier getLocation() {
        return location;
    }
}
