/*
 * Reads the bundled sounds JSON resource and registers a variable-range sound event in the
 * built-in sound event registry for every top-level key that starts with the given prefix. It
 * returns the registered events keyed by their JSON names. A missing resource gives an empty map.
 * Any exception is logged and also gives an empty map, even though events registered before the
 * failure stay in the registry.
 */
package evo.systems.base.sound;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.Evolution;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SoundRegistry {
    private static final String SOUNDS_RESOURCE = "/assets/evolution/sounds.json";
    private static final String REGISTER_FAILURE = "sound registration failed for prefix {}";

    private SoundRegistry() {
    }

    /**
     * Only the keys of the root object are used and their values are ignored. An empty prefix
     * matches every key, because startsWith("") is always true.
     */
    public static Map<String, SoundEvent> register(String prefix) {
        final Map<String, SoundEvent> events = new HashMap<>();

        try (InputStream input = SoundRegistry.class.getResourceAsStream(SOUNDS_RESOURCE)) {
            if (input == null) {
                return events;
            }

            final JsonObject root = JsonParser.parseString(
                    new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (final String eventName : root.keySet()) {
                if (!eventName.startsWith(prefix)) {
                    continue;
                }

                // The full JSON key becomes the identifier path, so the map key and the registry
                // name are the same string.
                final Identifier id = Evolution.id(eventName);
                events.put(eventName, Registry.register(
                        BuiltInRegistries.SOUND_EVENT,
                        id,
                        SoundEvent.createVariableRangeEvent(id)));
            }
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, REGISTER_FAILURE, prefix, e);
            return Collections.emptyMap();
        }

        return events;
    }
}
