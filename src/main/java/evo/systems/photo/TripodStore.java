/*
 * Keeps the stations of the open world in memory and saves them as one JSON array per world.
 * openWorld switches worlds, reads the file on a PhotoFiles task, and applies the read on the
 * client thread only if that world is still open. add and remove mark the store dirty, accept does
 * not, and flush writes every held station only when dirty. closeWorld flushes and then clears
 * everything, so flush must run while worldKey still names the world being left.
 */
package evo.systems.photo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Holds the standing tripod stations in the world the player is in, saved to
 * one file per world.
 *
 * <p>It registers every station it learns about regardless of who owns it;
 * the {@code Show Others} option on the camera module decides whether to draw
 * them.
 */
public final class TripodStore {
    private static final TripodStore INSTANCE = new TripodStore();
    private static final String FILE_SUFFIX = ".json";
    private static final String FOLDER = "tripods";
    private static final String PARSE_FAILURE = "tripod store parse failed for {}";

    /** Cap on stations held across all dimensions. */
    private static final int MAX_TRIPODS = 256;

    /**
     * Maps dimension to station key to station. The inner LinkedHashMap keeps insertion order,
     * which trim relies on; replacing an existing key keeps its original position.
     */
    private final Map<String, Map<String, Tripod>> index = new HashMap<>();
    /**
     * A null value means no world is open: flush then writes nothing, and file() has no name to
     * use.
     */
    private String worldKey;
    /**
     * Set by add, remove and prune, and cleared when flush queues a write.
     */
    private boolean dirty;

    private TripodStore() {}

    public static TripodStore getInstance() {
        return INSTANCE;
    }

    /** Loads the stations saved for this world on a background thread. */
    public void openWorld(String worldKey) {
        // Asking for the world already open does nothing, so repeated calls do not reload or
        // overwrite in-memory changes.
        if (worldKey == null || worldKey.equals(this.worldKey)) {
            return;
        }
        // The old world is flushed to its own file here, because file() reads this.worldKey, which
        // is replaced on the next line.
        closeWorld();
        this.worldKey = worldKey;
        // The path is resolved now, so the background read uses this world's file even if the
        // world changes later.
        Path path = file();
        PhotoFiles.submit(() -> {
            String text = PhotoFiles.readText(path);
            if (text == null || text.isBlank()) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            if (client == null) {
                return;
            }
            // The index is changed only on the client thread, and a read that finishes after the
            // player has switched worlds is discarded.
            client.execute(() -> {
                if (!worldKey.equals(this.worldKey)) {
                    return;
                }
                load(text, worldKey);
            });
        });
    }

    public void closeWorld() {
        if (worldKey == null) {
            return;
        }
        // Must come before worldKey is set to null, because flush and file() both need it.
        flush();
        index.clear();
        worldKey = null;
    }

    public boolean isOpen() {
        return worldKey != null;
    }

    public void add(Tripod tripod) {
        if (tripod == null) {
            return;
        }
        // A station with the same key replaces the one already stored.
        dimension(tripod.dimension()).put(tripod.key(), tripod);
        dirty = true;
        trim();
    }

    /** Adds a station without marking the store dirty. */
    public void accept(Tripod tripod) {
        if (tripod == null) {
            return;
        }
        // Without the dirty mark, this station is saved only if a later change makes the store
        // dirty; flush then writes everything held.
        dimension(tripod.dimension()).put(tripod.key(), tripod);
        trim();
    }

    /** Removes and returns the station with a key, or {@code null} if none. */
    public Tripod remove(String dimension, String key) {
        // Despite its name, station is the whole per-dimension map.
        Map<String, Tripod> station = index.get(dimension);
        if (station == null) {
            return null;
        }
        // The store is marked dirty only if something was actually removed.
        Tripod removed = station.remove(key);
        if (removed != null) {
            dirty = true;
        }
        return removed;
    }

    /** The station standing on a block, or {@code null} if there is none. */
    public Tripod at(String dimension, BlockPos anchor) {
        Map<String, Tripod> station = index.get(dimension);
        // The lookup works only for stations whose key uses the x:y:z form that stationKey builds.
        return station == null ? null : station.get(Tripod.stationKey(anchor));
    }

    /** The station by its block key, or {@code null} if it is gone. */
    public Tripod byKey(String dimension, String key) {
        Map<String, Tripod> station = index.get(dimension);
        return station == null ? null : station.get(key);
    }

    /** Every station standing in a level. */
    public Collection<Tripod> inDimension(String dimension) {
        Map<String, Tripod> station = index.get(dimension);
        // Returns a live view of the store's map, not a copy, so it must not be iterated while the
        // store is being changed.
        return station == null ? Collections.emptyList() : station.values();
    }

    /** Stations owned by one account, oldest first. */
    public List<Tripod> ownedBy(String dimension, String owner) {
        List<Tripod> owned = new ArrayList<>();
        for (Tripod tripod : inDimension(dimension)) {
            if (tripod.owner().equals(owner)) {
                owned.add(tripod);
            }
        }
        // List.sort is stable, so stations with equal placedAt keep the store's insertion order.
        owned.sort((left, right) -> Long.compare(left.placedAt(), right.placedAt()));
        return owned;
    }

    /** Number of stations an account already holds in a level. */
    public int countOwned(String dimension, String owner) {
        int count = 0;
        for (Tripod tripod : inDimension(dimension)) {
            if (tripod.owner().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /** Drops stations whose expiry time has passed. */
    public void prune(long nowMillis) {
        for (Map<String, Tripod> station : index.values()) {
            Iterator<Tripod> entries = station.values().iterator();
            while (entries.hasNext()) {
                Tripod tripod = entries.next();
                // An expiry of 0 means never. Otherwise, a station expiring at 1000 is dropped
                // when nowMillis is 1000 or later.
                if (tripod.expiresAt() > 0L && tripod.expiresAt() <= nowMillis) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over the map.
                    entries.remove();
                    dirty = true;
                }
            }
        }
    }

    public void flush() {
        if (worldKey == null || !dirty) {
            return;
        }
        // The flag is cleared before the write is queued, so any change after this point marks the
        // store for the next flush.
        dirty = false;
        // Stations from all dimensions go into one array; each entry carries its own dimension
        // field for reloading.
        JsonArray array = new JsonArray();
        for (Map<String, Tripod> station : index.values()) {
            for (Tripod tripod : station.values()) {
                array.add(tripod.toJson());
            }
        }
        PhotoFiles.writeTextAsync(file(), array.toString());
    }

    private Map<String, Tripod> dimension(String dimension) {
        // The per-dimension map is created on demand; reads use index.get, so a lookup never
        // creates an empty entry.
        return index.computeIfAbsent(dimension, key -> new LinkedHashMap<>());
    }

    /**
     * Counts stations across all dimensions. If there are more than 256, it removes the
     * earliest-inserted entries, going through the dimension maps in HashMap order, until the
     * total is back to 256. For example, 257 stations lose one entry.
     */
    private void trim() {
        int total = 0;
        for (Map<String, Tripod> station : index.values()) {
            total += station.size();
        }
        if (total <= MAX_TRIPODS) {
            return;
        }
        for (Map<String, Tripod> station : index.values()) {
            Iterator<Tripod> entries = station.values().iterator();
            while (entries.hasNext() && total > MAX_TRIPODS) {
                entries.next();
                entries.remove();
                total--;
            }
        }
    }

    /**
     * Parse failures are logged with the world key. A non-array document is ignored, non-object
     * and unreadable entries are skipped, and already-expired stations are dropped. The remaining
     * stations go straight into the index without marking it dirty.
     */
    private void load(String text, String worldKey) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonArray()) {
                return;
            }
            long now = System.currentTimeMillis();
            for (JsonElement element : parsed.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                Tripod tripod = Tripod.fromJson(element.getAsJsonObject());
                if (tripod == null) {
                    continue;
                }
                if (tripod.expiresAt() > 0L && tripod.expiresAt() <= now) {
                    continue;
                }
                dimension(tripod.dimension()).put(tripod.key(), tripod);
            }
        } catch (RuntimeException exception) {
            EvoLog.warn(LogCategory.COSMETIC, PARSE_FAILURE, worldKey, exception);
        }
    }

    private Path file() {
        // Resolves to the tripods folder under the PhotoFiles directory, with one file named after
        // the world key plus .json.
        return PhotoFiles.directory().resolve(FOLDER).resolve(worldKey + FILE_SUFFIX);
    }
}
