/*
 * Loads the watch's sound events once and plays them by name through the global sound manager.
 * Names that were never registered are ignored. Cycle sounds rotate through four numbered names,
 * with the counter kept in static state.
 */
package evo.systems.cosmetic.watch;

import evo.Evolution;
import evo.systems.base.sound.SoundRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;

/**
 * Sound cues for the watch, registered under the {@code "watch."} prefix.
 */
public final class WatchSounds {
    public static final String ACTIVATE = "watch.activate";
    public static final String DEACTIVATE = "watch.deactivate";
    public static final String TRANSFORM = "watch.transform";
    public static final String DETRANSFORM = "watch.detransform";
    public static final String ARM_OPEN = "watch.arm_open";
    public static final String ARM_CLOSE = "watch.arm_close";

    private static final String SOUND_PREFIX = "watch.";
    private static final String CYCLE_PREFIX = "watch.cycle_";
    private static final int CYCLE_COUNT = 4;

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    private static int cycleIndex;

    private WatchSounds() {}

    public static void initialize() {
        // A non-empty map means registration is done; if it came back empty, the next call tries
        // again.
        if (!EVENTS.isEmpty()) {
            return;
        }
        EVENTS.putAll(SoundRegistry.register(SOUND_PREFIX));
    }

    public static void play(String sound, float volume, float pitch) {
        SoundEvent event = EVENTS.get(sound);
        // Unknown names, or any call before initialise, do nothing.
        if (event != null) {
            Evolution.getInstance().getSoundManager().play(event, volume, pitch);
        }
    }

    // Steps through the numbered cycle sounds in turn.
    public static void playCycle(float volume, float pitch) {
        // The counter starts at 0 and is advanced before use, so the first call plays cycle_2,
        // then cycle_3, cycle_4 and cycle_1 in turn.
        cycleIndex = (cycleIndex + 1) % CYCLE_COUNT;
        play(CYCLE_PREFIX + (cycleIndex + 1), volume, pitch);
    }
}
