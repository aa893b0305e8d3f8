/*
 * A non-looping sound on the master source that holds its starting volume until startFadeOut is
 * called. After that, each tick lowers the volume linearly, and when it reaches zero the sound
 * reports itself stopped so the sound manager drops it.
 */
package evo.systems.base.sound;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class FadingSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {

    private boolean done = false;
    private int ticks = 0;
    /**
     * ticks stays 0 until startFadeOut, so tick changes nothing; startFadeOut(0) never ends the
     * sound either.
     */
    private int maxFadeTicks = 20;

    private final float initialVolume;

    public FadingSoundInstance(Identifier location, float pitch, float volume) {
        super(location, SoundSource.MASTER, RandomSource.create());
        this.volume = volume;
        this.initialVolume = volume;
        this.pitch = pitch;
        this.looping = false;
        this.delay = 0;
    }

    public void startFadeOut(int ticks) {
        this.ticks = ticks;
        this.maxFadeTicks = ticks;
    }

    @Override
    public boolean isStopped() {
        return done;
    }

    @Override
    public void tick() {
        if (ticks > 0) {
            ticks--;
            // With initial volume 0.8 and a 2-tick fade, the volume goes to 0.4, then to 0 and the
            // sound is done.
            volume = initialVolume * ticks / maxFadeTicks;
            if (ticks <= 0) {
                volume = 0.0F;
                done = true;
            }
        }
    }
}
