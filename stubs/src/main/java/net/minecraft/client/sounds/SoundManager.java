// Stand-in for the host's net.minecraft.client.sounds.SoundManager: keeps the sounds the mod plays; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** The sounds played and not stopped, oldest first, as the stand-in host reads them. */
    public List<SoundInstance> playing() {
        return playing;
    }
}
