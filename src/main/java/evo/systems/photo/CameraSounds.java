/*
 * Registers camera sound events once and plays them at world positions. initialize fills EVENTS
 * from SoundRegistry.register, and playShutter and playBeep look up their key there. Playing
 * before initialize, or with a key that register did not return, is silent.
 */
package evo.systems.photo;

import evo.Evolution;
import evo.systems.base.sound.SoundRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;

public final class CameraSounds {
	public static final String SHUTTER = "camera.shutter";
	public static final String BEEP = "camera.beep";
	private static final String SOUND_PREFIX = "camera.";

	private static final float SHUTTER_VOLUME = 1.0F;
	private static final float SHUTTER_PITCH = 1.0F;
	private static final float BEEP_VOLUME = 0.7F;

	private static final Map<String, SoundEvent> EVENTS = new HashMap<>();

	private CameraSounds() {
	}

	public static void initialize() {
		// An empty result from register leaves the map empty, so a later call tries registration
		// again.
		if (!EVENTS.isEmpty()) {
			return;
		}
		EVENTS.putAll(SoundRegistry.register(SOUND_PREFIX));
	}

	public static void playShutter(double x, double y, double z) {
		playAt(SHUTTER, x, y, z, SHUTTER_VOLUME, SHUTTER_PITCH);
	}

	public static void playBeep(double x, double y, double z, float pitch) {
		playAt(BEEP, x, y, z, BEEP_VOLUME, pitch);
	}

	private static void playAt(String name, double x, double y, double z, float volume, float pitch) {
		SoundEvent event = EVENTS.get(name);
		if (event == null) {
			return;
		}
		Evolution.getInstance().getSoundManager().playAt(event, x, y, z, volume, pitch);
	}
}
