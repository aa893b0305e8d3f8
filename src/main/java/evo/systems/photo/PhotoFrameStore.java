/*
 * Holds the placed photo frames of the open world in memory, indexed by dimension and then by face
 * key, and saves them as one JSON array per world. openWorld must run first: it closes any
 * previous world, reads the file on a PhotoFiles task, and merges the result on the client thread
 * only if that world is still open. add, remove and prune set a dirty flag, which flush consumes
 * by writing every dimension at once. accept and load fill the index without setting it. trim
 * enforces a total cap of 512 frames after each add or accept.
 */
package evo.systems.photo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.VmRuntime;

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
import net.minecraft.core.Direction;

/**
 * The placed photo frames of the current world, kept in one local file per world.
 */
public final class PhotoFrameStore {
    private static final PhotoFrameStore INSTANCE = new PhotoFrameStore();

    private static final String FILE_SUFFIX = ".json";
    private static final String FOLDER = "frames";
    private static final String PARSE_FAILURE = "photo frame store parse failed for {}";
    /**
     * Hard ceiling on stored frames for one world, above which the earliest-added are dropped.
     */
    private static final int MAX_FRAMES = 512;

    /**
     * Frames keyed by dimension, then by {@link PhotoFrame#key()}.
     */
    private final Map<String, Map<String, PhotoFrame>> index = new HashMap<>();

    /**
     * The world the store is loaded for, or null while closed.
     */
    private String worldKey;
    /**
     * Set by add, remove and prune. flush clears it before writing, and accept and load leave it
     * untouched.
     */
    private boolean dirty;
    /**
     * True from openWorld until the saved file has been read and merged; flush waits for it.
     */
    private boolean loading;

    private PhotoFrameStore() {
    }

    /**
     * Returns the singleton store instance.
     *
     * @return the store
     */
    public static PhotoFrameStore getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the frames for a world, replacing whatever was open before.
     *
     * @param worldKey the stable identity of the world
     */
    public void openWorld(String worldKey) {
        // A null key is ignored, and reopening the world that is already open does nothing, so its
        // in-memory frames are not reloaded from disk.
        if (worldKey == null || worldKey.equals(this.worldKey)) {
            return;
        }
        // Closing first flushes the previous world's changes under its own file path, before
        // worldKey switches.
        closeWorld();
        this.worldKey = worldKey;
        loading = true;
        // The path is resolved now, on the calling thread, so the background read uses this
        // world's file even if worldKey changes meanwhile.
        Path path = file();
        PhotoFiles.submit(() -> {
            String json = PhotoFiles.readText(path);
            Minecraft client = Minecraft.getInstance();
            if (client == null) {
                return;
            }
            // Apply on the client thread, and only if the same world is still open.
            client.execute(() -> {
                // Compares against the captured key. If the player left or switched worlds before
                // the read finished, the data is dropped instead of landing in the wrong world.
                if (worldKey.equals(this.worldKey)) {
                    loading = false;
                    // A missing or blank file leaves the index as it is: empty, unless frames
                    // were added since opening.
                    if (json == null || json.isBlank()) {
                        return;
                    }
                    // load merges with put, so frames added while the read ran stay, but a saved
                    // frame with the same key replaces them.
                    load(json, worldKey);
                }
            });
        });
    }

    /**
     * Flushes pending changes and closes the open world.
     */
    public void closeWorld() {
        if (worldKey == null) {
            return;
        }
        // flush must come before the clear, because it serializes the index and needs worldKey to
        // pick the file.
        flush();
        index.clear();
        worldKey = null;
    }

    /**
     * Adds a frame, replacing any frame with the same key, and marks the
     * store dirty.
     *
     * @param frame the frame to add
     */
    public void add(PhotoFrame frame) {
        if (frame == null) {
            return;
        }
        // Putting an existing key into the LinkedHashMap replaces the frame but keeps its original
        // place in insertion order, which is the order trim drops from.
        dimension(frame.dimension()).put(frame.key(), frame);
        dirty = true;
        trim();
    }

    /**
     * Adds a frame without marking the store dirty, unlike {@link #add}.
     *
     * @param frame the frame to hold
     */
    public void accept(PhotoFrame frame) {
        if (frame == null) {
            return;
        }
        // Because this does not mark the store dirty, the frame reaches disk only when some other
        // change makes a later flush write.
        dimension(frame.dimension()).put(frame.key(), frame);
        trim();
    }

    /**
     * Removes the frame on a face.
     *
     * @param dimension the dimension id
     * @param faceKey   the face key
     * @return the removed frame, or null if there was none
     */
    public PhotoFrame remove(String dimension, String faceKey) {
        Map<String, PhotoFrame> map = index.get(dimension);
        if (map == null) {
            return null;
        }
        PhotoFrame removed = map.remove(faceKey);
        if (removed != null) {
            dirty = true;
        }
        return removed;
    }

    /**
     * Returns the frame on a face, or null when the face is bare.
     *
     * @param dimension the dimension id
     * @param pos       the anchor block
     * @param face      the attached face
     * @return the frame, or null
     */
    public PhotoFrame at(String dimension, BlockPos pos, Direction face) {
        Map<String, PhotoFrame> map = index.get(dimension);
        return map == null ? null : map.get(PhotoFrame.faceKey(pos, face));
    }

    /**
     * Returns the frame with an exact key, or null.
     *
     * @param dimension the dimension id
     * @param key       the frame key
     * @return the frame, or null
     */
    public PhotoFrame byKey(String dimension, String key) {
        Map<String, PhotoFrame> map = index.get(dimension);
        return map == null ? null : map.get(key);
    }

    /**
     * Returns every frame in a dimension.
     *
     * @param dimension the dimension id
     * @return the frames, possibly empty
     */
    public Collection<PhotoFrame> inDimension(String dimension) {
        Map<String, PhotoFrame> map = index.get(dimension);
        // Returns the live values view, not a copy, so callers iterating it see later changes.
        return map == null ? Collections.emptyList() : map.values();
    }

    /**
     * Counts the frames a player has placed in a dimension.
     *
     * @param dimension the dimension id
     * @param owner     the player identity
     * @return the frame count
     */
    public int countOwned(String dimension, String owner) {
        int count = 0;
        for (PhotoFrame frame : inDimension(dimension)) {
            if (frame.owner().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the distinct photo ids the dimension's frames show.
     *
     * @param dimension the dimension id
     * @return the photo ids
     */
    public List<String> photoIds(String dimension) {
        List<String> ids = new ArrayList<>();
        for (PhotoFrame frame : inDimension(dimension)) {
            // contains keeps first-seen order and drops duplicates with a linear scan, bounded by
            // the 512-frame cap.
            if (!ids.contains(frame.photoId())) {
                ids.add(frame.photoId());
            }
        }
        return ids;
    }

    /**
     * Drops every frame that has come down by now.
     *
     * @param now the current epoch millis
     */
    public void prune(long now) {
        for (Map<String, PhotoFrame> map : index.values()) {
            Iterator<PhotoFrame> iterator = map.values().iterator();
            while (iterator.hasNext()) {
                // Removal goes through the iterator so the map can shrink mid-loop. Each removal
                // marks the store dirty.
                if (iterator.next().isExpired(now)) {
                    iterator.remove();
                    dirty = true;
                }
            }
        }
    }

    /**
     * Writes pending changes to disk when the store is dirty.
     */
    public void flush() {
        if (worldKey == null || !dirty || loading) {
            return;
        }
        // The flag is cleared before the write is queued, so any change made after this point
        // marks the store dirty again for the next flush.
        dirty = false;
        JsonArray array = new JsonArray();
        for (Map<String, PhotoFrame> map : index.values()) {
            for (PhotoFrame frame : map.values()) {
                array.add(frame.toJson());
            }
        }
        // Frames from every dimension go into one flat array. Each frame carries its own dimension
        // id, which load uses to re-index it.
        PhotoFiles.writeTextAsync(file(), array.toString());
    }

    /**
     * Returns the frame map for a dimension, creating it on first use.
     */
    private Map<String, PhotoFrame> dimension(String dimension) {
        return index.computeIfAbsent(dimension, ignored -> new LinkedHashMap<>());
    }

    /**
     * Drops the earliest-added frames once the cap is exceeded.
     */
    private void trim() {
        int total = 0;
        for (Map<String, PhotoFrame> map : index.values()) {
            total += map.size();
        }
        if (total <= MAX_FRAMES) {
            return;
        }
        // Dimensions are visited in the outer HashMap's order, and each map loses its oldest
        // entries until the total is back at 512. Example: with 513 frames, one frame is dropped
        // from the first dimension visited.
        for (Map<String, PhotoFrame> map : index.values()) {
            Iterator<PhotoFrame> iterator = map.values().iterator();
            while (iterator.hasNext() && total > MAX_FRAMES) {
                iterator.next();
                iterator.remove();
                total--;
            }
        }
    }

    /**
     * Parses the file JSON into the index, skipping expired frames.
     */
    private void load(String json, String worldKey) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) {
                return;
            }
            // Expiry is judged against load time, so frames that lapsed while the world was closed
            // are never indexed.
            long now = System.currentTimeMillis();
            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                PhotoFrame frame = PhotoFrame.fromJson(element.getAsJsonObject());
                if (frame != null && !frame.isExpired(now)) {
                    dimension(frame.dimension()).put(frame.key(), frame);
                }
            }
        } catch (RuntimeException exception) {
            // Malformed JSON or a field of the wrong type throws a runtime exception. Frames
            // indexed before the failure stay, and the world key is logged with the exception.
            EvoLog.warn(LogCategory.COSMETIC, PARSE_FAILURE, worldKey, exception);
        }
    }

    /**
     * Returns the file path for the open world.
     */
    private Path file() {
        return PhotoFiles.directory().resolve(FOLDER).resolve(worldKey + FILE_SUFFIX);
    }
}
