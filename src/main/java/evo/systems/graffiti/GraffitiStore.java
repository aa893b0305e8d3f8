/*
 * Keeps the graffiti tags of the open world in memory in one shared instance, and saves them as
 * one JSON file per world together with per-dimension sets of faces the player deleted. Each tag
 * lives in three structures that must stay in step: buckets by dimension and packed chunk key for
 * per-chunk lookups, index by dimension and face key for one-tag-per-face lookups, and the order
 * deque, which keeps insertion order and caps the total. add and accept do nothing until openWorld
 * has set a world key, and closeWorld flushes before emptying everything. Every change sets dirty,
 * and flush writes only when dirty is set.
 */
package evo.systems.graffiti;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.security.VmRuntime;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** World-anchored graffiti tags, indexed by chunk and face in memory and persisted to one JSON file per world. */
public final class GraffitiStore {

    /**
     * Caps the order deque across all dimensions together, so the 513th insertion evicts the
     * oldest tag.
     */
    public static final int MAX_TAGS = 512;
    /**
     * Per-dimension cap on hidden face keys, enforced both by hide and by loadHidden.
     */
    private static final int MAX_HIDDEN = 512;

    private static final String FILE_SUFFIX = ".json";
    private static final String SINGLEPLAYER_PREFIX = "sp_";
    private static final String SERVER_PREFIX = "mp_";
    private static final String UNKNOWN_WORLD = "unknown";

    /**
     * Short keys of the root object written by flush; openWorld also reads a bare array root as a
     * plain tag list.
     */
    private static final String FIELD_TAGS = "t";
    private static final String FIELD_HIDDEN = "h";

    private static final String PARSE_FAILURE = "graffiti store parse failed for {}";

    private static final GraffitiStore INSTANCE = new GraffitiStore();

    /** dimension -> packed chunk key -> tags. */
    private final Map<String, Map<Long, List<GraffitiTag>>> buckets = new HashMap<>();

    /** dimension -> faceKey -> tag. */
    private final Map<String, Map<String, GraffitiTag>> index = new HashMap<>();

    /** dimension -> face keys the player deleted; incoming tags on them are rejected. */
    private final Map<String, Set<String>> hidden = new HashMap<>();

    /** Insertion order across every chunk, for oldest-first eviction past the cap. */
    private final ArrayDeque<GraffitiTag> order = new ArrayDeque<>();

    /**
     * Null means no world is open; file(), flush and the open/closed checks all depend on it.
     */
    private String worldKey;
    /**
     * Set by every change to tags or hidden flags, and cleared by flush just before it queues a
     * write.
     */
    private boolean dirty;

    private GraffitiStore() {}

    public static GraffitiStore getInstance() {
        return INSTANCE;
    }

    /** Stable key for the world this client is standing in, or {@code "unknown"}. */
    public static String currentWorldKey() {
        // The singleplayer level name is checked first, then the server address; the different
        // prefixes give a local world and a server with the same sanitized name separate files.
        Minecraft mc = Minecraft.getInstance();
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            return SINGLEPLAYER_PREFIX + GraffitiFiles.sanitize(mc.getSingleplayerServer().getWorldData().getLevelName());
        }
        ServerData server = mc.getCurrentServer();
        if (server != null && server.ip != null) {
            return SERVER_PREFIX + GraffitiFiles.sanitize(server.ip);
        }
        return UNKNOWN_WORLD;
    }

    /** Switches to a world, loading its file off-thread. Re-opening the current world is a no-op. */
    public void openWorld(String worldKey) {
        // Returning early on the same key means a repeated open never loads a second copy of the
        // tags; a null key is ignored.
        if (worldKey == null || worldKey.equals(this.worldKey)) {
            return;
        }
        // Flushes the previous world to its own file and empties the store before the key changes.
        closeWorld();
        this.worldKey = worldKey;
    
        // Parsing happens in the read callback, but the store is only changed inside mc.execute,
        // which runs the update on the client's main executor.
        GraffitiFiles.readAsync(file(), text -> {
            // A missing or blank file leaves the freshly emptied store as it is.
            if (text == null || text.isBlank()) {
                return;
            }
            try {
                JsonElement root = JsonParser.parseString(text);
                Minecraft mc = Minecraft.getInstance();
                if (mc == null) {
                    return;
                }
                mc.execute(() -> {
                    // The read can finish after the player has moved on; comparing the captured
                    // key with the current field drops a stale result instead of mixing it into
                    // another world.
                    if (!worldKey.equals(this.worldKey)) {
                        return;
                    }
                    if (root.isJsonArray()) {
    
                        loadTags(root.getAsJsonArray());
                        return;
                    }
                    // An object root may carry tags under "t" and hidden faces under "h", and each
                    // of the two is optional.
                    JsonObject obj = root.getAsJsonObject();
                    JsonElement tags = obj.get(FIELD_TAGS);
                    if (tags != null && tags.isJsonArray()) {
                        loadTags(tags.getAsJsonArray());
                    }
                    JsonElement hid = obj.get(FIELD_HIDDEN);
                    if (hid != null && hid.isJsonObject()) {
                        loadHidden(hid.getAsJsonObject());
                    }
                });
            } catch (RuntimeException e) {
                // Logs failures thrown by parseString, and the store is left empty for this world.
                EvoLog.warn(LogCategory.COSMETIC, PARSE_FAILURE, worldKey, e);
            }
        });
    }

    /** Flushes and empties the store. */
    public void closeWorld() {
        // With no world open this does nothing at all, not even a flush.
        if (worldKey == null) {
            return;
        }
        flush();
        // Hidden flags are cleared with the tags because they belong to the world being closed.
        buckets.clear();
        index.clear();
        hidden.clear();
        order.clear();
        worldKey = null;
    }

    public boolean isOpen() {
        return worldKey != null;
    }

    private Path file() {
        return GraffitiFiles.directory().resolve(worldKey + FILE_SUFFIX);
    }

    /**
     * Skips non-objects, malformed entries, tags already expired at load time, designs the catalog
     * no longer knows and faces that already hold a tag, such as one placed while the file was
     * still loading. Every kept tag goes through insert, so the file's order becomes the
     * eviction order and MAX_TAGS applies; loading therefore sets dirty even when nothing changed.
     */
    private void loadTags(JsonArray arr) {
        long now = System.currentTimeMillis();
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) {
                continue;
            }
            GraffitiTag tag = GraffitiTag.fromJson(el.getAsJsonObject());
            if (tag == null || tag.isExpired(now) || GraffitiCatalog.byKey(tag.key()) == null
                    || at(tag.dimension(), tag.faceKey()) != null) {
                continue;
            }
            insert(tag);
        }
    }

    /**
     * Keys are dimensions and values are arrays of face keys; non-array values are skipped,
     * entries past MAX_HIDDEN in a dimension are dropped, and loading does not set dirty.
     */
    private void loadHidden(JsonObject obj) {
        for (var e : obj.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            Set<String> set = hidden.computeIfAbsent(e.getKey(), k -> (Set<String>) VmRuntime.exec(new Object[]{k}, "VM#136",
                    new String[]{"java/util/LinkedHashSet\0<init>\0()V"}));
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                // Non-primitive entries are skipped; a number primitive is stored as its text.
                if (el.isJsonPrimitive() && set.size() < MAX_HIDDEN) {
                    set.add(el.getAsString());
                }
            }
        }
    }

    /** Writes to disk only when something changed. No-op with no world open. */
    public void flush() {
        if (worldKey == null || !dirty) {
            return;
        }
        // Cleared before the write is queued, so a change made afterwards leads to a fresh write
        // on the next flush.
        dirty = false;
        JsonArray tags = new JsonArray();
        // Tags are written in deque order, so loading them back through insert restores the same
        // oldest-first eviction order.
        for (GraffitiTag tag : order) {
            tags.add(tag.toJson());
        }
        JsonObject hid = new JsonObject();
        for (var e : hidden.entrySet()) {
            // Dimensions whose hidden set is empty are left out of the file.
            if (e.getValue().isEmpty()) {
                continue;
            }
            JsonArray arr = new JsonArray();
            for (String key : e.getValue()) {
                arr.add(key);
            }
            hid.add(e.getKey(), arr);
        }
        JsonObject root = new JsonObject();
        root.add(FIELD_TAGS, tags);
        root.add(FIELD_HIDDEN, hid);
        // The whole file is rewritten each time, from a string built here on the calling thread.
        GraffitiFiles.writeAsync(file(), root.toString());
    }

    /**
     * Adds the tag to buckets, index and order without checking the face first; add and accept
     * call drop beforehand to keep one tag per face. Past MAX_TAGS the front of the deque is
     * evicted, so with 512 stored, inserting one more polls and detaches the first tag inserted.
     */
    private void insert(GraffitiTag tag) {
        buckets.computeIfAbsent(tag.dimension(), d -> (Map<Long, List<GraffitiTag>>) VmRuntime.exec(new Object[]{d}, "VM#135",
                        new String[]{"java/util/HashMap\0<init>\0()V"}))
                .computeIfAbsent(tag.chunkKey(), k -> (List<GraffitiTag>) VmRuntime.exec(new Object[]{k}, "VM#134",
                        new String[]{"java/util/ArrayList\0<init>\0()V"}))
                .add(tag);
    
        index.computeIfAbsent(tag.dimension(), d -> (Map<String, GraffitiTag>) VmRuntime.exec(new Object[]{d}, "VM#133",
                        new String[]{"java/util/HashMap\0<init>\0()V"}))
                .put(tag.faceKey(), tag);
        order.addLast(tag);
        while (order.size() > MAX_TAGS) {
    
            // pollFirst has already taken the tag out of order, and detach clears it from the two
            // maps.
            detach(order.pollFirst());
        }
        dirty = true;
    }

    /**
     * Removes the tag from index and buckets only, never from order; every caller removes it from
     * order itself. Emptied inner maps and lists are removed, so hasTags and chunk see an empty
     * dimension as absent.
     */
    private void detach(GraffitiTag tag) {
        if (tag == null) {
            return;
        }
    
        Map<String, GraffitiTag> faces = index.get(tag.dimension());
        if (faces != null) {
            // The two-argument remove succeeds only while the face still maps to this exact tag,
            // so detaching an older tag keeps a newer tag on the same face indexed.
            faces.remove(tag.faceKey(), tag);
            if (faces.isEmpty()) {
                index.remove(tag.dimension());
            }
        }
        Map<Long, List<GraffitiTag>> dim = buckets.get(tag.dimension());
        if (dim == null) {
            return;
        }
        List<GraffitiTag> chunk = dim.get(tag.chunkKey());
        if (chunk == null) {
            return;
        }
        // List.remove matches by equals, which for a record compares every component.
        chunk.remove(tag);
        if (chunk.isEmpty()) {
            dim.remove(tag.chunkKey());
            if (dim.isEmpty()) {
                buckets.remove(tag.dimension());
            }
        }
        // Reached only when the tag's bucket list existed; the early returns above leave dirty
        // untouched.
        dirty = true;
    }

    /** Places a tag, replacing anything already on the face, and clears its hidden flag. */
    public void add(GraffitiTag tag) {
        if (tag == null || worldKey == null) {
            return;
        }
        // Unhiding first means a face the player deleted and then paints again is accepted from
        // then on; drop then insert keeps a single tag per face.
        unhide(tag.dimension(), tag.faceKey());
        drop(tag.dimension(), tag.faceKey());
        insert(tag);
        // A local placement is written to disk at once, unlike accept.
        flush();
    }

    /** Accepts a tag from another source without flushing. True when it was stored. */
    public boolean accept(GraffitiTag tag) {
        if (tag == null || worldKey == null) {
            return false;
        }
        // Designs unknown to the catalog are refused before anything else is checked.
        if (GraffitiCatalog.byKey(tag.key()) == null) {
            return false;
        }
        // Faces the player deleted refuse incoming tags until add paints them again.
        if (isHidden(tag.dimension(), tag.faceKey())) {
            return false;
        }
        GraffitiTag existing = at(tag.dimension(), tag.faceKey());
        // The stored tag wins only when it is at least as new and shows the same design; existing
        // placedAt 1000 with key A against incoming 900 with key B still replaces it, because the
        // keys differ.
        if (existing != null && existing.placedAt() >= tag.placedAt() && existing.key().equals(tag.key())) {
            return false;
        }
        drop(tag.dimension(), tag.faceKey());
        // No flush here; insert sets dirty, so the change is written on the next flush.
        insert(tag);
        return true;
    }

    /** Drops the tag on a face without flushing. */
    public GraffitiTag drop(String dimension, String faceKey) {
        GraffitiTag tag = at(dimension, faceKey);
        if (tag == null) {
            return null;
        }
        detach(tag);
        // detach does not touch order, so the tag is taken out of the deque here, by a linear scan
        // for the first equal element.
        order.remove(tag);
        return tag;
    }

    /** Removes the tag on a face and flushes. */
    public GraffitiTag remove(String dimension, String faceKey) {
        Object[] args = new Object[4];
        args[0] = this;
        args[1] = dimension;
        args[2] = faceKey;
        return (GraffitiTag) VmRuntime.exec(args, "VM#131",
                new String[]{"evo/systems/graffiti/GraffitiStore\0drop\0(Ljava/lang/String;Ljava/lang/String;)Levo/systems/graffiti/GraffitiTag;",
                "evo/systems/graffiti/GraffitiStore\0flush\0()V"});
    }

    /** Deletes the tag on a face and remembers the face as hidden. */
    public void hide(String dimension, String faceKey) {
        // Null arguments are ignored, and no flag is recorded for them.
        if (dimension == null || faceKey == null) {
            return;
        }
        // Deleting the tag sets dirty through detach, even when the face was already hidden.
        drop(dimension, faceKey);
        Set<String> set = hidden.computeIfAbsent(dimension, d -> (Set<String>) VmRuntime.exec(new Object[]{d}, "VM#132",
                new String[]{"java/util/LinkedHashSet\0<init>\0()V"}));
        // Only a newly hidden face sets dirty; hiding a face twice adds nothing.
        if (set.add(faceKey)) {
            dirty = true;
        }
        // While the set is over MAX_HIDDEN, entries are removed from the front of its iteration
        // order; since one key is added per call, at most one is removed.
        Iterator<String> it = set.iterator();
        while (set.size() > MAX_HIDDEN && it.hasNext()) {
            it.next();
            it.remove();
        }
        flush();
    }

    /** Clears a hidden flag. Internal: an explicit paint supersedes an earlier deletion. */
    private void unhide(String dimension, String faceKey) {
        // An emptied set is removed, so the map and the file keep no empty dimensions.
        Set<String> set = hidden.get(dimension);
        if (set != null && set.remove(faceKey)) {
            dirty = true;
            if (set.isEmpty()) {
                hidden.remove(dimension);
            }
        }
    }

    public boolean isHidden(String dimension, String faceKey) {
        Set<String> set = hidden.get(dimension);
        return set != null && set.contains(faceKey);
    }

    /**
     * Null when either the dimension or the face has no tag.
     */
    public GraffitiTag at(String dimension, String faceKey) {
        Map<String, GraffitiTag> faces = index.get(dimension);
        return faces == null ? null : faces.get(faceKey);
    }

    public GraffitiTag at(String dimension, BlockPos pos, Direction face) {
        if (dimension == null || pos == null || face == null) {
            return null;
        }
        // Builds the key with the static faceKey, whose format is anchor x, y, z and face name
        // separated by colons.
        return at(dimension, GraffitiTag.faceKey(pos, face));
    }

    /** Removes and returns every tag owned by one player. Flushes once. */
    public List<GraffitiTag> removeOwned(String owner) {
        // Tags with a null owner count as owned by anyone, so they are removed too. The iterator
        // takes each tag out of order and detach clears the maps; the final flush writes nothing
        // when no tag matched.
        List<GraffitiTag> removed = new ArrayList<>();
        Iterator<GraffitiTag> it = order.iterator();
        while (it.hasNext()) {
            GraffitiTag tag = it.next();
            if (!tag.isOwnedBy(owner)) {
                continue;
            }
            it.remove();
            detach(tag);
            removed.add(tag);
        }
        flush();
        return removed;
    }

    /**
     * Counts unowned tags as well, matching isOwnedBy.
     */
    public int countOwned(String owner) {
        int count = 0;
        for (GraffitiTag tag : order) {
            if (tag.isOwnedBy(owner)) {
                count++;
            }
        }
        return count;
    }

    /** Removes and returns the player's oldest tags while they hold more than {@code keep}. */
    public List<GraffitiTag> evictOwned(String owner, int keep) {
        // For 7 owned tags and keep 5, excess is 2, so the two tags with the smallest placedAt are
        // removed.
        int excess = countOwned(owner) - keep;
        if (excess <= 0) {
            return List.of();
    
        }
        List<GraffitiTag> owned = new ArrayList<>();
        for (GraffitiTag tag : order) {
            if (tag.isOwnedBy(owner)) {
                owned.add(tag);
            }
        }
        // Sorted by placement time, not insertion order; the sort is stable, so tags with equal
        // times keep their deque order.
        owned.sort(Comparator.comparingLong(GraffitiTag::placedAt));
        // Copied out so the returned list does not depend on the owned list.
        List<GraffitiTag> evicted = new ArrayList<>(owned.subList(0, excess));
    
        for (int i = 0; i < evicted.size(); i++) {
            GraffitiTag tag = evicted.get(i);
            order.remove(tag);
            detach(tag);
        }
        flush();
        return evicted;
    }

    /** Drops expired tags and tags whose anchor block broke. Flushes once. */
    public List<GraffitiTag> prune(long now, Level level, String dimension) {
        // Starts as the shared immutable empty list and becomes a new list only on the first
        // removal, so a prune that removes nothing returns an unmodifiable empty list.
        List<GraffitiTag> removed = List.of();
        Iterator<GraffitiTag> it = order.iterator();
        while (it.hasNext()) {
            GraffitiTag tag = it.next();
            // Expiry is checked in every dimension, but breakage only for tags in the given
            // dimension.
            if (!tag.isExpired(now) && !isBroken(tag, level, dimension)) {
                continue;
            }
            it.remove();
            detach(tag);
            if (removed.isEmpty()) {
                removed = new ArrayList<>();
            }
            removed.add(tag);
        }
        flush();
        return removed;
    }

    /** True only when the tag is in this dimension, the anchor's chunk is loaded and the anchor block is now air. */
    private static boolean isBroken(GraffitiTag tag, Level level, String dimension) {
        // A null level, another dimension or an unloaded chunk never counts as broken, so tags
        // survive while their chunk is out of range.
        if (level == null || !tag.dimension().equals(dimension)) {
            return false;
        }
        if (!level.hasChunkAt(tag.anchor())) {
            return false;
        }
        return level.getBlockState(tag.anchor()).isAir();
    }

    /**
     * Drops tags in one dimension that are not owned by {@code owner} and whose face key
     * is missing from {@code keptFaceKeys}. The owner's own tags are never touched. Flushes once.
     */
    public void reconcile(String dimension, Set<String> keptFaceKeys, String owner) {
        Iterator<GraffitiTag> it = order.iterator();
        while (it.hasNext()) {
            GraffitiTag tag = it.next();
            // Tags in other dimensions, tags owned by the given player or unowned, and tags whose
            // face key is in keptFaceKeys all stay.
            if (tag.dimension().equals(dimension) && !tag.isOwnedBy(owner) && !keptFaceKeys.contains(tag.faceKey())) {
                it.remove();
                detach(tag);
            }
        }
        flush();
    }

    /** Drops every tag for the open world; hidden flags are kept. Flushes once. */
    public void clear() {
        if (worldKey == null) {
            return;
        }
        // Hidden flags survive; dirty is forced so the file is rewritten with an empty tag list
        // even when the store held no tags.
        buckets.clear();
        index.clear();
        order.clear();
        dirty = true;
        flush();
    }

    /** The tags anchored in one chunk of a dimension. Empty, never null. */
    public List<GraffitiTag> chunk(String dimension, int chunkX, int chunkZ) {
        // Returns the store's own list rather than a copy, so it reflects later inserts and
        // removals in that chunk.
        Map<Long, List<GraffitiTag>> dim = buckets.get(dimension);
        if (dim == null || dim.isEmpty()) {
            return List.of();
        }
        // Chunk X goes in the high 32 bits and chunk Z, masked, in the low 32 bits, so a negative
        // Z cannot sign-extend over X; chunk (1, -1) packs to 0x00000001FFFFFFFF.
        List<GraffitiTag> found = dim.get(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL));
        return found == null ? List.of() : found;
    }

    /** True when the dimension holds any tag. */
    public boolean hasTags(String dimension) {
        // Relies on detach removing emptied chunk maps, so a dimension that has lost all its tags
        // reports false.
        Map<Long, List<GraffitiTag>> dim = buckets.get(dimension);
        return dim != null && !dim.isEmpty();
    }
}
