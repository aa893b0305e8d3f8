// Stand-in for the host's net.minecraft.sounds.SoundSource: only what the mod calls (see README).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS, WEATHER
}
