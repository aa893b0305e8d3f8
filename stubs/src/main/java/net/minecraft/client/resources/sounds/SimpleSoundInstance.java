// Stand-in for the host's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance extends AbstractSoundInstance {
    private SimpleSoundInstance(net.minecraft.sounds.SoundEvent event, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        super(event.location(), source, net.minecraft.util.RandomSource.create());
        this.volume = volume;
        this.pitch = pitch;
    }

    /** Where a positioned sound plays; zero for UI sounds. */
    protected double x, y, z;

    public SimpleSoundInstance(net.minecraft.sounds.SoundEvent event, net.minecraft.sounds.SoundSource source, float volume, float pitch,
            net.minecraft.util.RandomSource random, double x, double y, double z) {
        super(event.location(), source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(net.minecraft.sounds.SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(net.minecraft.sounds.SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, net.minecraft.sounds.SoundSource.MASTER, volume, pitch);
    }
}
