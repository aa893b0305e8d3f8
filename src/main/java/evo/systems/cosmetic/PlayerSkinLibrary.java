/*
 * Keeps a client-side library of downloadable player skins, maps player names to an equipped skin
 * key, and turns each key into a registered dynamic texture. A key requested through texture or
 * applyKey goes to require, which checks the on-disk PNG cache on one background thread. A cache
 * miss moves the key to the pending set. Callers drain that set with pendingKeys and answer with
 * acceptDownloads, whose base64 data store decodes, registers and writes back to the cache.
 * Registration finishes on the Minecraft client thread, so texture lookups return null until then.
 * The pending, resolving and failed sets keep a key from being fetched twice.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public final class PlayerSkinLibrary {
    /**
     * Key plus display name of one library entry; getTexture delegates to texture, so reading it
     * for an unloaded key also starts loading it.
     */
    public record Entry(String key, String name) {
        public boolean isSlim() { return PlayerSkinLibrary.isSlim(key); }
        public Identifier getTexture() { return PlayerSkinLibrary.texture(key); }
    }

    /**
     * Keys are exactly 32 lowercase hex characters, optionally followed by "_slim". Keys that fail
     * this are dropped from the saved library and ignored by applyKey, and because the key becomes
     * a file and texture name it never contains path separators.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[0-9a-f]{32}(_slim)?");
    private static final String SLIM_SUFFIX = "_slim";
    private static final String NAMESPACE = "evolution";
    private static final String TEXTURE_PREFIX = "playerskin/";
    private static final String CACHE_DIRECTORY = "evolution";
    private static final String CACHE_SUBDIRECTORY = "skins";
    private static final String CACHE_EXTENSION = ".png";
    private static final String LIBRARY_FILE = "library.json";
    private static final String LIBRARY_KEY = "key";
    private static final String LIBRARY_NAME = "name";
    /**
     * Upper bound on cached files, enforced by prune.
     */
    private static final int MAX_CACHED_FILES = 256;
    /**
     * Limits both decoded downloads and cache files read back; anything larger is treated as
     * missing or failed.
     */
    private static final int MAX_PNG_BYTES = 32768;
    /**
     * Caps one pendingKeys batch; the remaining keys stay pending for the next call.
     */
    private static final int MAX_REQUESTED_KEYS = 32;
    private static final String CACHE_READ_FAILURE = "player skin cache read failed for {}";
    private static final String CACHE_WRITE_FAILURE = "player skin cache write failed for {}";
    private static final String CACHE_PRUNE_FAILURE = "player skin cache prune failed";
    private static final String LIBRARY_READ_FAILURE = "player skin library read failed";
    private static final String LIBRARY_WRITE_FAILURE = "player skin library write failed";
    private static final String DECODE_FAILURE = "player skin decode failed for {}";
    /**
     * All disk access and PNG decoding runs on this single daemon thread, so tasks run in
     * submission order (two setLibrary writes land in call order) and the thread never keeps the
     * JVM alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EvoPlayerSkinIO");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by the lowercased player name from nameKey, so lookups ignore case.
     */
    private static final Map<String, String> KEY_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Written only on the client thread after the texture manager has registered the texture, so
     * presence here means the Identifier is usable.
     */
    private static final Map<String, Identifier> TEXTURE_BY_KEY = new ConcurrentHashMap<>();
    /**
     * Keys with no cached file that wait for a download; cleared only by acceptDownloads.
     */
    private static final Set<String> PENDING_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Keys with a cache read or decode queued on IO; blocks duplicate work in require.
     */
    private static final Set<String> RESOLVING_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Keys that failed download, size check or decoding; nothing here ever removes them, so they
     * are not retried this session.
     */
    private static final Set<String> FAILED_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Replaced as a whole immutable list, never mutated, so readers of all() get a consistent
     * snapshot.
     */
    private static volatile List<Entry> library = List.of();
    /**
     * Makes prune run at most once per session, on the first cache write.
     */
    private static volatile boolean pruned;

    private PlayerSkinLibrary() {
    }

    public static boolean isSlim(String key) { return key != null && key.endsWith(SLIM_SUFFIX); }
    public static PlayerModelType modelOf(String key) {
        return isSlim(key) ? PlayerModelType.SLIM : PlayerModelType.WIDE;
    }

    public static List<Entry> all() { return library; }

    /**
     * Returns false and skips the disk write when the copied list equals the current one; null
     * clears the library. The write is queued, so the file trails memory briefly.
     */
    public static boolean setLibrary(List<Entry> list) {
        List<Entry> newLibrary = list == null ? List.of() : List.copyOf(list);
        if (newLibrary.equals(library)) return false;
        library = newLibrary;
        IO.execute(() -> writeLibrary(newLibrary));
        return true;
    }

    /**
     * The saved list is adopted only if memory is still empty when the read finishes, so a
     * setLibrary that ran first wins over stale disk data.
     */
    public static void restore() {
        IO.execute(() -> {
            List<Entry> saved = readLibrary();
            if (!saved.isEmpty() && library.isEmpty()) library = saved;
        });
    }

    /**
     * Entries with malformed keys are skipped one by one. A structural problem (not an array,
     * missing name, non-object element) throws, and the whole read returns an empty list.
     */
    private static List<Entry> readLibrary() {
        Path json = cacheDirectory().resolve(LIBRARY_FILE);
        try {
            if (!Files.isRegularFile(json)) return List.of();
            List<Entry> entries = new ArrayList<>();
            JsonArray array = JsonParser.parseString(Files.readString(json)).getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject object = element.getAsJsonObject();
                String key = object.get(LIBRARY_KEY).getAsString();
                if (KEY_PATTERN.matcher(key).matches()) entries.add(new Entry(key, object.get(LIBRARY_NAME).getAsString()));
            }
            return List.copyOf(entries);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, LIBRARY_READ_FAILURE, e);
            return List.of();
        }
    }

    private static void writeLibrary(List<Entry> entries) {
        try {
            JsonArray array = new JsonArray();
            for (Entry entry : entries) {
                JsonObject object = new JsonObject();
                object.addProperty(LIBRARY_KEY, entry.key());
                object.addProperty(LIBRARY_NAME, entry.name());
                array.add(object);
            }
            Path directory = cacheDirectory();
            Files.createDirectories(directory);
            Files.writeString(directory.resolve(LIBRARY_FILE), array.toString());
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, LIBRARY_WRITE_FAILURE, e);
        }
    }

    public static Entry byKey(String key) {
        if (key == null) return null;
        for (Entry entry : library) if (entry.key().equals(key)) return entry;
        return null;
    }

    /**
     * The isEmpty check skips lowercasing the name when nobody has a skin.
     */
    public static String equippedKey(String playerName) {
        if (playerName == null || KEY_BY_PLAYER.isEmpty()) return null;
        return KEY_BY_PLAYER.get(nameKey(playerName));
    }

    public static boolean isEquipped(Entry entry) {
        String name = localName();
        return name != null && entry != null && entry.key().equals(equippedKey(name));
    }

    /**
     * Toggles: equipping the already equipped entry passes a null key, which applyKey treats as
     * unequip.
     */
    public static void equip(Entry entry) {
        String name = localName();
        if (name == null || entry == null) return;
        applyKey(name, isEquipped(entry) ? null : entry.key());
    }

    /**
     * A valid key replaces the mapping. If put returns the same key nothing else happens.
     * Otherwise cosmetics are enabled, loading starts and state is persisted. Null or malformed
     * keys such as "abc" remove the mapping, and state is persisted only if something was removed.
     */
    public static void applyKey(String playerName, String key) {
        if (playerName == null) return;
        String normalizedName = nameKey(playerName);
        if (key != null && KEY_PATTERN.matcher(key).matches()) {
            if (key.equals(KEY_BY_PLAYER.put(normalizedName, key))) return;
            CosmeticManager.getInstance().setEnabled(true);
            require(key);
            CosmeticStateStore.persistIfLocal(playerName);
            return;
        }
        if (KEY_BY_PLAYER.remove(normalizedName) != null) CosmeticStateStore.persistIfLocal(playerName);
    }

    /**
     * Unlike texture, this never calls require, so it returns null for a key whose texture has not
     * been requested yet.
     */
    public static Identifier textureFor(String playerName) {
        if (playerName == null || KEY_BY_PLAYER.isEmpty()) return null;
        String key = KEY_BY_PLAYER.get(nameKey(playerName));
        return key == null ? null : TEXTURE_BY_KEY.get(key);
    }

    /**
     * The first call for an unknown key starts require and returns null; later calls return the
     * Identifier once the client thread has registered it.
     */
    public static Identifier texture(String key) {
        if (key == null) return null;
        Identifier texture = TEXTURE_BY_KEY.get(key);
        if (texture == null) require(key);
        return texture;
    }

    public static boolean hasPendingKeys() { return !PENDING_KEYS.isEmpty(); }

    /**
     * Does not remove anything. With 40 pending keys it returns the first 32 in set iteration
     * order, a view backed by the local copy.
     */
    public static List<String> pendingKeys() {
        List<String> keys = new ArrayList<>(PENDING_KEYS);
        return keys.size() <= MAX_REQUESTED_KEYS ? keys : keys.subList(0, MAX_REQUESTED_KEYS);
    }

    /**
     * A key missing from downloads, or any key when downloads is null, is marked failed so require
     * never asks again. Any JSON primitive is accepted and read as a string for base64 decoding.
     */
    public static void acceptDownloads(List<String> keys, JsonObject downloads) {
        for (String key : keys) {
            JsonElement encoded = downloads == null ? null : downloads.get(key);
            if (encoded == null || !encoded.isJsonPrimitive()) {
                PENDING_KEYS.remove(key);
                FAILED_KEYS.add(key);
                continue;
            }
            store(key, encoded.getAsString());
            PENDING_KEYS.remove(key);
        }
    }

    /**
     * RESOLVING_KEYS.add is the last check, so two threads requiring the same key at once queue
     * only one cache read.
     */
    private static void require(String key) {
        if (key == null || TEXTURE_BY_KEY.containsKey(key) || FAILED_KEYS.contains(key) || PENDING_KEYS.contains(key)
                || !RESOLVING_KEYS.add(key)) return;
        IO.execute(() -> {
            byte[] bytes = readCache(key);
            if (bytes == null) {
                // The key is added to pending before leaving resolving, so require never sees it
                // in neither set and queues a second read.
                PENDING_KEYS.add(key);
                RESOLVING_KEYS.remove(key);
                return;
            }
            // On decode failure registerTexture marks the key failed, so it is not re-downloaded.
            registerTexture(key, bytes);
            RESOLVING_KEYS.remove(key);
        });
    }

    private static void store(String key, String encoded) {
        // Marked resolving before queuing, so a require arriving while decoding waits does not
        // start a cache read for the same key.
        RESOLVING_KEYS.add(key);
        IO.execute(() -> {
            try {
                byte[] bytes = Base64.getDecoder().decode(encoded);
                // Empty or over-limit payloads (more than 32768 bytes after decoding) fail without
                // touching the cache.
                if (bytes.length == 0 || bytes.length > MAX_PNG_BYTES) {
                    FAILED_KEYS.add(key);
                    return;
                }
                // Only bytes that decode as an image are written to the cache, so a later
                // readCache never returns data known to be bad.
                if (registerTexture(key, bytes)) writeCache(key, bytes);
    } catch (Exception e) { FAILED_KEYS.add(key); EvoLog.warn(LogCategory.COSMETIC, DECODE_FAILURE, key, e); } finally { RESOLVING_KEYS.remove(key); }
        });
    }

    /**
     * Decodes on the calling thread and posts registration to the client thread; true means
     * posted, not registered. The texture path is "playerskin/" plus the key.
     */
    private static boolean registerTexture(String key, byte[] bytes) {
        NativeImage image;
        try {
            image = NativeImage.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            FAILED_KEYS.add(key);
            EvoLog.warn(LogCategory.COSMETIC, DECODE_FAILURE, key, e);
            return false;
        }
        Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE, TEXTURE_PREFIX + key);
        Minecraft.getInstance().execute(() -> {
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> key, image));
            TEXTURE_BY_KEY.put(key, id);
        });
        return true;
    }

    /**
     * Game directory, then "evolution", then "skins"; library.json lives here too.
     */
    private static Path cacheDirectory() {
        return FabricLoader.getInstance().getGameDir()
                .resolve(CACHE_DIRECTORY)
                .resolve(CACHE_SUBDIRECTORY);
    }

    /**
     * Missing or oversized files both return null, which sends the key to the pending download
     * set.
     */
    private static byte[] readCache(String key) {
        Path file = cacheDirectory().resolve(key + CACHE_EXTENSION);
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_PNG_BYTES) return null;
            return Files.readAllBytes(file);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, CACHE_READ_FAILURE, key, e);
            return null;
        }
    }

    /**
     * Pruning follows the write, so the new file is counted and, being newest, is kept.
     */
    private static void writeCache(String key, byte[] bytes) {
        try {
            Path directory = cacheDirectory();
            Files.createDirectories(directory);
            Files.write(directory.resolve(key + CACHE_EXTENSION), bytes);
            prune(directory);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, CACHE_WRITE_FAILURE, key, e);
        }
    }

    /**
     * Sorts every regular file in the directory but library.json, oldest first, and deletes the
     * surplus: with 300 cached files the 44 oldest go. With 256 or fewer, the loop bound is zero or
     * negative and nothing is deleted.
     */
    private static void prune(Path directory) {
        if (pruned) return;
        pruned = true;
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> cached = files.filter(Files::isRegularFile)
                    .filter(path -> !path.getFileName().toString().equals(LIBRARY_FILE))
                    .sorted(Comparator.comparingLong(PlayerSkinLibrary::lastModified)).toList();
            for (int i = 0; i < cached.size() - MAX_CACHED_FILES; i++) Files.deleteIfExists(cached.get(i));
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, CACHE_PRUNE_FAILURE, e);
        }
    }

    /**
     * Unreadable timestamps count as 0, so those files sort first and are deleted first.
     */
    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Locale.ROOT keeps case folding independent of the user's default locale.
     */
    private static String nameKey(String name) { return name.toLowerCase(Locale.ROOT); }

    /**
     * Null when no player is in a world; callers treat that as "do nothing".
     */
    private static String localName() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? null : minecraft.player.getScoreboardName();
    }
}
