// Stand-in for the host's net.minecraft.client.resources.sounds.TickableSoundInstance: only what the mod calls (see README).
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
