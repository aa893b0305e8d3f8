/*
 * Holds the sound events registered under the "graffiti." prefix in a static map filled once by
 * initialize(), and plays the spray event at a world position through the mod's sound manager.
 */
package evo.systems.graffiti;

import evo.Evolution;
import evo.systems.base.sound.SoundRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;

// Registers the graffiti sound events once and plays them.
public final class SpraySounds
{
    // Spray sound id within the mod namespace.
    public static final String SPRAY = "graffiti.spray";
    // Prefix of the graffiti sound ids.
    private static final String SOUND_PREFIX = "graffiti.";

    private static final float SPRAY_VOLUME = 1.0F;
    private static final float SPRAY_PITCH = 1.0F;

    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

    private SpraySounds()
    {
    }

    public static void initialize()
    {
        // A filled map means registration already ran; if registration returned nothing, a later
        // call tries again.
        if (!EVENTS.isEmpty())
            return;

        EVENTS.putAll(SoundRegistry.register(SOUND_PREFIX));
    }

    public static void playSpray(double x, double y, double z)
    {
        // A missing event stays silent.
        SoundEvent spray = EVENTS.get(SPRAY);

        if (spray != null)
            Evolution.getInstance().getSoundManager().playAt(spray, x, y, z, SPRAY_VOLUME, SPRAY_PITCH);
    }
}
