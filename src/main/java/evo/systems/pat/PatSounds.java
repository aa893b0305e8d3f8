/*
 * Registers every sound under the pat prefix once through SoundRegistry, keeps the returned
 * name-to-event map, and plays the tap event from it with a random pitch through the mod's sound
 * manager. Nothing plays until initialize has stored a map containing that event.
 */
package evo.systems.pat;

import evo.Evolution;
import evo.systems.base.sound.SoundRegistry;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.sounds.SoundEvent;

/**
 * Patting sounds, registered through {@link SoundRegistry} under a shared prefix and played through
 * the mod's sound manager.
 */
public final class PatSounds {

    /** The prefix every pat sound registers under. */
    private static final String SOUND_PREFIX = "pat.";

    /**
     * Lookup key into the registered map; it includes the prefix.
     */
    private static final String PAT = "pat.pat";

    /** Pitch jitter range, so a burst of pats does not sound identical. */
    private static final float MIN_PITCH = 0.92F;
    private static final float MAX_PITCH = 1.12F;

    /** Registered sounds by name; empty until initialized. */
    private static Map<String, SoundEvent> events = Map.of();

    private PatSounds() {
    }

    /** Registers the pat sounds once. */
    public static void initialize() {
        // The guard is emptiness, so a registration that returned an empty map is retried on the
        // next call.
        if (!events.isEmpty()) {
            return;
        }
        events = SoundRegistry.register(SOUND_PREFIX);
    }

    /** Plays a pat tap at the given world position. */
    public static void playPat(double x, double y, double z, float volume) {
        SoundEvent event = events.get(PAT);
        if (event == null) {
            return;
        }
        // Uniform between 0.92 inclusive and 1.12 exclusive.
        float pitch = ThreadLocalRandom.current().nextFloat(MIN_PITCH, MAX_PITCH);
        Evolution.getInstance().getSoundManager().playAt(event, x, y, z, volume, pitch);
    }
}
