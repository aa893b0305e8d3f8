/*
 * Keeps a map of sound events that the shared registry returns for the "melee." prefix, and plays
 * them at the local player's position. The started instance is handed back so callers can stop it
 * or check whether it is still running. initialize must run before play can find any event.
 */
package evo.systems.cosmetic.melee;

import evo.systems.base.sound.SoundRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Plays melee skin sound events registered under the {@code melee.} prefix
 * through the shared {@link SoundRegistry}.
 */
public final class MeleeSounds {

    private static final String SOUND_PREFIX = "melee.";
    private static final float VOLUME = 1.0f;
    private static final float PITCH = 1.0f;

    /**
     * Filled only by initialize and read by play, so before initialisation every name is unknown
     * and play returns null.
     */
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    private MeleeSounds() {}

    /** Registers the melee skin sound events; later calls do nothing. */
    public static void initialize() {
        // Guards against registering twice; if the registry returns nothing, the map stays empty
        // and the next call tries again.
        if (!EVENTS.isEmpty()) {
            return;
        }

        EVENTS.putAll(SoundRegistry.register(SOUND_PREFIX));
    }

    /**
     * Plays a named melee skin sound at the local player, or returns null when the
     * event is unknown or no player is loaded. The returned instance lets the
     * caller stop the sound again.
     *
     * @param name the sound name
     * @return the started sound instance, or null when nothing played
     */
    public static SoundInstance play(String name) {
        SoundInstance sound = null;
        SoundEvent event = EVENTS.get(name);
        if (event != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null) {
                // Plays in the players category at full volume and normal pitch, using the
                // player's random source and the player's coordinates at the moment of the call.
                sound = new SimpleSoundInstance(
                        event,
                        SoundSource.PLAYERS,
                        VOLUME,
                        PITCH,
                        minecraft.player.getRandom(),
                        minecraft.player.getX(),
                        minecraft.player.getY(),
                        minecraft.player.getZ());
                minecraft.getSoundManager().play(sound);
            }
        }
        return sound;
    }

    /**
     * Stops a sound started by {@link #play(String)}.
     *
     * @param sound the instance to stop, or null
     */
    public static void stop(SoundInstance sound) {
        if (sound != null) {
            Minecraft.getInstance().getSoundManager().stop(sound);
        }
    }

    /**
     * Whether a sound started by {@link #play(String)} is still playing.
     *
     * @param sound the instance to check, or null
     * @return true while the sound is still playing
     */
    public static boolean isActive(SoundInstance sound) {
        return sound != null && Minecraft.getInstance().getSoundManager().isActive(sound);
    }
}
