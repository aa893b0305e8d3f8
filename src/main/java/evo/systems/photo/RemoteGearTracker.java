/*
 * Records the last reported gear and photo id for each other player in a concurrent map keyed by
 * lowercased username, and answers lookups for the local player from PhotoGearState instead. A
 * NONE report removes that player's entry.
 */
package evo.systems.photo;

import evo.util.MinecraftAccess;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteGearTracker {
    private static final long EXPIRY_MILLIS = 8000L;

    public record Held(PhotoGear gear, String photoId, long at) {}

    private static final Map<String, Held> REMOTE = new ConcurrentHashMap<>();

    private RemoteGearTracker() {}

    public static void accept(String username, PhotoGear gear, String id) {
        if (username == null || username.isEmpty()) {
            return;
        }
        String key = username.toLowerCase(Locale.ROOT);
        if (gear == PhotoGear.NONE) {
            REMOTE.remove(key);
            return;
        }
        REMOTE.put(key, new Held(gear, id, System.currentTimeMillis()));
    }

    public static void clear() {
        REMOTE.clear();
    }

    public static Held heldBy(String username) {
        if (username == null) {
            return null;
        }
        var client = MinecraftAccess.mc;
        if (client.player != null && username.equals(client.player.getScoreboardName())) {
            PhotoGearState state = PhotoGearState.getInstance();
            PhotoGear gear = state.heldGear();
            return gear == PhotoGear.NONE ? null : new Held(gear, state.photoId(), System.currentTimeMillis());
        }
        Held held = REMOTE.get(username.toLowerCase(Locale.ROOT));
        if (held == null) {
            return null;
        }
        // Expiry is lazy: a stale entry is removed only when it is looked up, so a holder must be
        // reported again within 8000 ms to stay visible.
        if (System.currentTimeMillis() - held.at() > EXPIRY_MILLIS) {
            REMOTE.remove(username.toLowerCase(Locale.ROOT), held);
            return null;
        }
        return held;
    }
}
