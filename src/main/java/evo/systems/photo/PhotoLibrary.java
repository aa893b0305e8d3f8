/*
 * Keeps the in-memory list of photo metadata, the JSON index on disk, the PNG files and the GPU
 * textures built from them in step. Disk reads and writes run as PhotoFiles tasks. Their results
 * reach the photos list and the texture and received maps only through MinecraftAccess.mc.execute,
 * so those are touched on the main thread alone. The loading and missing sets are concurrent
 * because worker tasks and the main thread both change them. Textures load lazily: texture()
 * starts requestLoad, which reads and decodes off-thread, and upload then registers the result.
 * Every metadata change ends in flush, which rewrites the whole index from the current list.
 */
package evo.systems.photo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.render.EvoDynamicTexture;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.VmRuntime;
import evo.util.MinecraftAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Local store of the player's captured photos.
 * Each photo is a PNG plus the metadata that also rides in the sidecar index.
 *
 * Filesystem work is handed to {@link PhotoFiles}; GPU texture upload happens on the
 * main thread and is kept to a small LRU ({@value #MAX_TEXTURES}).
 */
public final class PhotoLibrary {

    private static final PhotoLibrary INSTANCE = new PhotoLibrary();

    private static final String INDEX_FILE = "index.json";
    private static final String IMAGE_SUFFIX = ".png";
    /**
     * Key of the JSON array in the index that holds one object per photo; flush writes it and
     * parse reads it.
     */
    private static final String FIELD_PHOTOS = "p";

    /** Texture-id path prefix; {@code photo/<id>} is resolved through {@link Evolution#id}. */
    private static final String TEXTURE_PREFIX = "photo/";

    private static final String TEXTURE_LABEL = "evolution_photo";
    /**
     * Cap on resident GPU textures: a 33rd upload makes evictTextures release the entry least
     * recently read or written.
     */
    private static final int MAX_TEXTURES = 32;

    /** Bound on the in-memory cache of photos received from the server. */
    private static final int MAX_RECEIVED = 16;
    /** Upper bound on stored photos; the oldest is evicted past this. */
    private static final int MAX_PHOTOS = 512;

    private static final String INDEX_FAILURE = "photo index parse failed";
    private static final String ENCODE_FAILURE = "photo encode failed for {}";
    private static final String DECODE_FAILURE = "photo decode failed for {}";

    /** Newest-first. Mutated only on the main thread. */
    private final List<PhotoMeta> photos = new ArrayList<>();
    /**
     * Access-ordered (third argument true), so every get or put moves the key to the end and
     * iteration starts at the least recently used entry; evictTextures depends on this order.
     */
    private final Map<String, EvoDynamicTexture> textures = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Ids with a disk read in flight; add returning false is what stops a second read for the same
     * id.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /**
     * Ids whose file could not be read or that fail the directory check; requestLoad skips them
     * until acceptRemote clears the id.
     */
    private final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Pixels received from the server, least recently used first, bounded to {@value #MAX_RECEIVED}. */
    private final Map<String, PhotoImage> received = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Volatile, so a flag set on one thread is seen by calls made on another.
     */
    private volatile boolean loaded;

    private PhotoLibrary() {
    }

    public static PhotoLibrary getInstance() {
        return INSTANCE;
    }

    /** Reads the sidecar index off-thread and merges it in on the main thread. Idempotent. */
    public void load() {
        if (loaded) {
            return;
        }
        // Set before the task is submitted, so a second call made while the read is still pending
        // returns at once instead of queueing another read.
        loaded = true;
        PhotoFiles.submit(() -> {
            List<PhotoMeta> parsed = parse(PhotoFiles.readText(indexFile()));
            // The parsed entries are merged into the current list on the main thread, keeping
            // photos added before the read finished, and sort restores newest-first without
            // relying on the order stored in the file.
            MinecraftAccess.mc.execute(() -> {
                boolean hadLocal = !photos.isEmpty();
                for (PhotoMeta photo : parsed) {
                    if (byId(photo.id()) == null) {
                        photos.add(photo);
                    }
                }
                sort();
                if (hadLocal) {
                    trim();
                    flush();
                }
            });
        });
    }

    /** Newest-first read-only view for the main-thread UI loop. */
    public List<PhotoMeta> photos() {
        // An unmodifiable view rather than a copy: later main-thread changes show through, but
        // callers cannot change the list.
        return Collections.unmodifiableList(photos);
    }

    public PhotoMeta byId(String id) {
        for (PhotoMeta photo : photos) {
            if (photo.id().equals(id)) {
                return photo;
            }
        }
        return null;
    }

    public int count() {
        return photos.size();
    }

    /** Stores a freshly-taken photo: meta into the index, pixels to disk, texture registered. */
    public void add(PhotoMeta meta, PhotoImage image) {
        photos.add(meta);
        sort();
        // trim drops entries from the tail, so once 512 photos are stored, adding one evicts
        // whichever is now oldest, which may be the new photo itself if its capturedAt is the
        // earliest.
        trim();
        // The encode and write run on a PhotoFiles task; a failure is only logged, and the index
        // entry written by flush stays in place.
        PhotoFiles.submit(() -> {
            try {
                PhotoFiles.writeBytes(imageFile(meta.id()), image.encodePng());
            } catch (IOException e) {
                EvoLog.warn(LogCategory.COSMETIC, ENCODE_FAILURE, meta.id(), e);
            }
        });
        flush();
        // Texture registration must happen on the main thread, hence the execute.
        MinecraftAccess.mc.execute(() -> upload(meta.id(), image));
    }

    public void remove(String id) {
        PhotoMeta removed = null;
        for (Iterator<PhotoMeta> it = photos.iterator(); it.hasNext(); ) {
            PhotoMeta photo = it.next();
            if (photo.id().equals(id)) {
                removed = photo;
                it.remove();
                break;
            }
        }
        // An unknown id returns here without touching textures, files or the index.
        if (removed == null) {
            return;
        }
        releaseTexture(id);
        PhotoFiles.deleteAsync(imageFile(id));
        flush();
    }

    public void setShared(String id, boolean shared) {
        for (int i = 0; i < photos.size(); i++) {
            PhotoMeta photo = photos.get(i);
            if (photo.id().equals(id)) {
                // Records are immutable, so the entry is replaced in place by a copy; capturedAt
                // is unchanged, so no re-sort is needed. An unknown id changes nothing and writes
                // no index.
                photos.set(i, photo.withShared(shared));
                flush();
                return;
            }
        }
    }

    /**
     * The bound texture for {@code id}, or null until the disk read and upload complete.
     * Main-thread only; the first call for a given id kicks off the async load.
     */
    public Identifier texture(String id) {
        // The get also counts as an access in the LRU order, so a texture read every frame stays
        // at the young end and is not evicted.
        EvoDynamicTexture texture = textures.get(id);
        if (texture != null) {
            return textureId(id);
        }
        // Repeated calls cost little, because requestLoad returns early for ids already loading or
        // marked missing.
        requestLoad(id);
        return null;
    }

    /**
     * Caches pixels received from the server for a remote photo and uploads them, so the view
     * screen can render it without reading disk. Dispatches to the main thread itself.
     */
    public void acceptRemote(String id, PhotoImage image) {
        // Clearing the missing mark lets requestLoad try this id again later.
        missing.remove(id);
        MinecraftAccess.mc.execute(() -> {
            received.put(id, image);
            // The first key is the least recently used, so with MAX_RECEIVED at 16 a 17th entry
            // evicts exactly one. The uploaded texture is bounded separately by MAX_TEXTURES.
            while (received.size() > MAX_RECEIVED) {
                received.remove(received.keySet().iterator().next());
            }
            upload(id, image);
        });
    }

    /** True when pixels for {@code id} are in the received-photo cache. */
    public boolean hasReceived(String id) {
        // containsKey does not change the access order, unlike get.
        return received.containsKey(id);
    }

    /**
     * Persists a received photo from its cached pixels. Returns true when saved; null ids,
     * ids that do not name a file directly inside the photo directory, ids already in the
     * library and ids without cached pixels are rejected.
     * <p>
     * Main-thread only: it mutates the in-memory library via {@link #add}.
     */
    public boolean saveReceived(String id, String owner) {
        // inDirectory rejects ids such as "../x" or "a/b" whose file would land outside the photo
        // directory; the byId check keeps one entry per id.
        if (id == null || !inDirectory(id) || byId(id) != null) {
            return false;
        }
        PhotoImage image = received.get(id);
        if (image == null) {
            return false;
        }
        // World and dimension are stored empty, shared is true, and capturedAt is the save time,
        // so the saved photo sorts as the newest.
        PhotoMeta meta = new PhotoMeta(id, owner == null ? "" : owner, "", "", System.currentTimeMillis(),
                image.width(), image.height(), true);
        add(meta, image);
        return true;
    }

    public boolean isMissing(String id) {
        return missing.contains(id);
    }

    /** Encoded PNG bytes for {@code id}, or null when the file can't be read. */
    public byte[] readEncoded(String id) {
        if (id == null || !inDirectory(id)) {
            return null;
        }
        // Reads synchronously on the calling thread, unlike requestLoad.
        return PhotoFiles.readBytes(imageFile(id));
    }

    public void releaseAll() {
        // Iterates over a copy of the keys because releaseTexture removes entries from the map
        // during the loop.
        for (String id : new ArrayList<>(textures.keySet())) {
            releaseTexture(id);
        }
    }

    private void requestLoad(String id) {
        if (missing.contains(id)) {
            return;
        }
        if (id == null || !inDirectory(id)) {
            // An id that fails the path check is marked missing, so the check is not repeated on
            // every later texture() call.
            if (id != null) {
                missing.add(id);
            }
            return;
        }
        if (!loading.add(id)) {
            return;
        }
        PhotoFiles.submit(() -> {
            byte[] bytes = PhotoFiles.readBytes(imageFile(id));
            // An unreadable file marks the id missing, so texture() keeps returning null without
            // scheduling further reads.
            if (bytes == null) {
                missing.add(id);
                loading.remove(id);
                return;
            }
            try {
                PhotoImage image = PhotoImage.decode(bytes);
                // loading is cleared inside the same main-thread task as the upload, so a
                // texture() call cannot start a second read between the two steps.
                MinecraftAccess.mc.execute(() -> {
                    upload(id, image);
                    loading.remove(id);
                });
            } catch (IOException e) {
                // A decode failure clears loading without marking the id missing, so the next
                // texture() call reads and decodes the file again.
                loading.remove(id);
                EvoLog.warn(LogCategory.COSMETIC, DECODE_FAILURE, id, e);
            }
        });
    }

    /** Registers a decoded image as a GPU texture. Replaces any prior texture for the id. */
    private void upload(String id, PhotoImage image) {
        // The old texture is released from the texture manager before a new one is registered
        // under the same Identifier.
        EvoDynamicTexture previous = textures.remove(id);
        if (previous != null) {
            MinecraftAccess.mc.getTextureManager().release(textureId(id));
        }
        // The source array is row-major, at index y * width + x: in a 4-wide image, pixel (1, 2)
        // comes from argb[9].
        NativeImage pixels = new NativeImage(image.width(), image.height(), false);
        int[] argb = image.argb();
        for (int y = 0; y < image.height(); y++) {
            int row = y * image.width();
            for (int x = 0; x < image.width(); x++) {
                pixels.setPixel(x, y, argb[row + x]);
            }
        }
        EvoDynamicTexture texture = new EvoDynamicTexture(() -> TEXTURE_LABEL, pixels);
        MinecraftAccess.mc.getTextureManager().register(textureId(id), texture);
        texture.upload();
        // Put last, so the new entry is the most recently used one, and evictTextures releases
        // older entries first.
        textures.put(id, texture);
        evictTextures();
    }

    private void evictTextures() {
        while (textures.size() > MAX_TEXTURES) {
            String oldest = textures.keySet().iterator().next();
            releaseTexture(oldest);
        }
    }

    private void releaseTexture(String id) {
        if (textures.remove(id) != null) {
            MinecraftAccess.mc.getTextureManager().release(textureId(id));
        }
    }

    private void sort() {
        // Descending by capturedAt, since b is compared before a; List.sort is stable, so equal
        // timestamps keep their prior order.
        photos.sort((a, b) -> Long.compare(b.capturedAt(), a.capturedAt()));
    }

    private void trim() {
        // The list is newest-first, so the tail is the oldest photo; its texture and its file go
        // with it.
        while (photos.size() > MAX_PHOTOS) {
            PhotoMeta dropped = photos.remove(photos.size() - 1);
            releaseTexture(dropped.id());
            PhotoFiles.deleteAsync(imageFile(dropped.id()));
        }
    }

    /**
     * The JSON string is built on the calling thread, so the async write gets a snapshot that
     * later list changes cannot alter.
     */
    private void flush() {
        JsonArray array = new JsonArray();
        for (PhotoMeta photo : photos) {
            array.add(photo.toJson());
        }
        JsonObject root = new JsonObject();
        root.add(FIELD_PHOTOS, array);
        PhotoFiles.writeTextAsync(indexFile(), root.toString());
    }

    private List<PhotoMeta> parse(String text) {
        List<PhotoMeta> result = new ArrayList<>();
        // A missing or empty index gives an empty library rather than an error.
        if (text == null || text.isEmpty()) {
            return result;
        }
        try {
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            if (!root.has(FIELD_PHOTOS)) {
                return result;
            }
            for (JsonElement element : root.getAsJsonArray(FIELD_PHOTOS)) {
                PhotoMeta photo = PhotoMeta.fromJson(element.getAsJsonObject());
                if (photo != null) {
                    result.add(photo);
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON or a wrong element type ends the parse after logging; entries already
            // read stay in the result.
            EvoLog.warn(LogCategory.COSMETIC, INDEX_FAILURE, e);
        }
        return result;
    }

    private static Identifier textureId(String id) {
        return Evolution.id(TEXTURE_PREFIX + id);
    }

    private static Path indexFile() {
        return PhotoFiles.directory().resolve(INDEX_FILE);
    }

    private static Path imageFile(String id) {
        return PhotoFiles.directory().resolve(id + IMAGE_SUFFIX);
    }

    /** True when the image file for {@code id} lies directly inside the photo directory. */
    private static boolean inDirectory(String id) {
        // With base /p, id "a" gives /p/a.png, whose parent is /p, so it is accepted; "../a"
        // normalizes to /a.png and "s/a" to /p/s/a.png, and both are rejected.
        try {
            Path base = PhotoFiles.directory().toAbsolutePath().normalize();
            Path parent = base.resolve(id + IMAGE_SUFFIX).normalize().getParent();
            return parent != null && parent.equals(base);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }
}
