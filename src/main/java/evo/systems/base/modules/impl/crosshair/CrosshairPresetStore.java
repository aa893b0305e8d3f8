/*
 * Keeps a user's saved crosshairs, up to MAX_ENTRIES named entries, in a JSON array file where
 * each element holds a name and a share code. The list is read lazily on the first call of any
 * public method and then kept in memory. add and remove change the list and then rewrite the whole
 * file. Writes run in order on one shared daemon thread and go through a temporary file that is
 * moved over the target. entries and loaded have no locking; only the file write leaves the
 * calling thread.
 */
package evo.systems.base.modules.impl.crosshair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CrosshairPresetStore {
    public static final int MAX_ENTRIES = 24;
    public static final int MAX_NAME_LENGTH = 24;

    private static final String KEY_NAME = "name";
    private static final String KEY_CODE = "code";
    private static final String TEMP_SUFFIX = ".tmp";
    private static final String NUMBER_SEPARATOR = " ";
    private static final String WRITER_THREAD = "evo-crosshair-presets";
    private static final String READ_FAILURE = "crosshair presets {} could not be read";
    private static final String WRITE_FAILURE = "crosshair presets {} could not be written";
    private static final String ENTRY_SKIPPED = "crosshair preset entry skipped in {}";
    private static final float NO_LEGACY_SCALE = 1.0F;
    /**
     * A single thread runs every store's writes one at a time in submission order, so an older
     * snapshot can never land after a newer one. The daemon flag keeps the thread from holding the
     * JVM open.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, WRITER_THREAD);
        thread.setDaemon(true);
        return thread;
    });

    private final Path file;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Set before reading starts, so a missing, unreadable or partly read file is never retried,
     * and the store goes on with whatever was loaded.
     */
    private boolean loaded;

    public CrosshairPresetStore(Path file) {
        this.file = file;
    }

    public int size() {
        ensureLoaded();
        return entries.size();
    }

    public Entry get(int index) {
        ensureLoaded();
        return entries.get(index);
    }

    /**
     * Goes through size(), so the call alone triggers the first load.
     */
    public boolean isFull() {
        return size() >= MAX_ENTRIES;
    }

    /**
     * Returns the first entry equal to the profile in every field under
     * CrosshairProfileData.matches, or -1 if none is equal.
     */
    public int indexOf(CrosshairProfile profile) {
        ensureLoaded();
        for (int i = 0; i < entries.size(); i++) {
            if (CrosshairProfileData.matches(entries.get(i).profile(), profile)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When the store is full it returns false and writes nothing. The name is clamped but not
     * checked for duplicates, and the data is stored as given without sanitizing. The frame is
     * built once here.
     */
    public boolean add(String name, CrosshairProfileData data) {
        ensureLoaded();
        if (entries.size() >= MAX_ENTRIES) {
            return false;
        }
        entries.add(new Entry(clampName(name), data, CrosshairFrame.of(data)));
        persist();
        return true;
    }

    /**
     * An out-of-range index is ignored and does not trigger a write.
     */
    public void remove(int index) {
        ensureLoaded();
        if (index < 0 || index >= entries.size()) {
            return;
        }
        entries.remove(index);
        persist();
    }

    /**
     * Starts at count + 1 and counts up until no name equals the candidate, ignoring case. With
     * base "Custom" and two entries, one named "Custom 3", it tries "Custom 3", then returns
     * "Custom 4". The result is not clamped, so add may shorten it.
     */
    public String nextDefaultName(String baseName) {
        ensureLoaded();
        int number = entries.size() + 1;
        String candidate = baseName + NUMBER_SEPARATOR + number;
        while (containsName(candidate)) {
            number++;
            candidate = baseName + NUMBER_SEPARATOR + number;
        }
        return candidate;
    }

    public static String clampName(String name) {
        // Null becomes empty, and surrounding whitespace is stripped before the value is cut to
        // MAX_NAME_LENGTH characters.
        String value = name == null ? "" : name.strip();
        return value.length() > MAX_NAME_LENGTH ? value.substring(0, MAX_NAME_LENGTH) : value;
    }

    private boolean containsName(String name) {
        for (Entry entry : entries) {
            if (entry.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A root that is not an array is logged and leaves the list empty.
            if (!root.isJsonArray()) {
                EvoLog.warn(LogCategory.CONFIG, READ_FAILURE, file.getFileName());
                return;
            }
            for (JsonElement element : root.getAsJsonArray()) {
                Optional<Entry> entry = readEntry(element);
                // A malformed element is skipped with a warning while the remaining elements are
                // still read.
                if (entry.isEmpty()) {
                    EvoLog.warn(LogCategory.CONFIG, ENTRY_SKIPPED, file.getFileName());
                    continue;
                }
                entries.add(entry.get());
                // Entries beyond the cap are dropped and are left out of the file on the next
                // persist.
                if (entries.size() >= MAX_ENTRIES) {
                    break;
                }
            }
        } catch (IOException | RuntimeException exception) {
            EvoLog.warn(LogCategory.CONFIG, READ_FAILURE, file.getFileName(), exception);
        }
    }

    /**
     * Both keys must be present. The code is decoded with NO_LEGACY_SCALE, and a failed decode
     * yields an empty Optional. A key whose value cannot be read as a string throws instead, and
     * that ends the whole load in ensureLoaded.
     */
    private static Optional<Entry> readEntry(JsonElement element) {
        if (!element.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject object = element.getAsJsonObject();
        if (!object.has(KEY_NAME) || !object.has(KEY_CODE)) {
            return Optional.empty();
        }
        String entryName = clampName(object.get(KEY_NAME).getAsString());
        return CrosshairShareCodec.decode(object.get(KEY_CODE).getAsString(), NO_LEGACY_SCALE)
                .map(data -> new Entry(entryName, data, CrosshairFrame.of(data)));
    }

    private void persist() {
        JsonArray array = new JsonArray();
        for (Entry entry : entries) {
            JsonObject object = new JsonObject();
            object.addProperty(KEY_NAME, entry.name());
            object.addProperty(KEY_CODE, CrosshairShareCodec.encode(entry.profile()));
            array.add(object);
        }
        // The JSON is built on the calling thread, so the queued write holds a snapshot that later
        // list changes cannot alter.
        String json = array.toString();
        WRITER.execute(() -> write(json));
    }

    private void write(String json) {
        // The temporary file sits beside the target, which keeps the move within one directory.
        Path temp = file.resolveSibling(file.getFileName() + TEMP_SUFFIX);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            try {
                // An atomic replace means the file on disk is always either the old list or the
                // new one. The plain replace is used only where the file system cannot move
                // atomically.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException moveException) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // A failed write is only logged; the in-memory list keeps the change.
            EvoLog.warn(LogCategory.CONFIG, WRITE_FAILURE, file.getFileName(), exception);
        }
    }

    /**
     * The frame is computed once when the entry is created, whether from add or from loading.
     */
    public record Entry(String name, CrosshairProfileData profile, CrosshairFrame frame) {
    }
}
