/*
 * Keeps every waypoint in memory, grouped under a per-world key, alongside pins shared by other
 * players, and persists them through a Gson tree. openWorld points `own` at one world's list, so
 * most queries and edits act on that world only; load and importLegacy refill the lists and adopt
 * unassigned points into whichever world is open. Edits to own waypoints go through replace, which
 * swaps in a new Waypoint built by the with* methods. version changes on every mutation and
 * shareVersion only when the set of shared own pins may have changed. The tracked id may name an
 * own or a received shared pin.
 */
package evo.systems.waypoint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * In-memory set of waypoints, partitioned per world, plus the shared
 * waypoints received from other players.
 *
 * <p>Storage shape on disk:
 *
 * <pre>{@code
 * {
 *   "Worlds": { "<world-id>": [ <Waypoint>, ... ], ... },
 *   "Points": [ <Waypoint>, ... ],
 *   "Tracked": "<waypoint-id>"
 * }
 * }</pre>
 *
 * <p>{@code Points} holds waypoints not yet assigned to a world; they are
 * moved into the first world that is opened.
 */
public final class WaypointStore implements MinecraftAccess {
    /**
     * add refuses once the open world holds this many; adoptUnassigned and readInto apply the same
     * cap to each list they fill.
     */
    public static final int MAX_OWN = 64;
    /**
     * Cap applied only by replaceShared to the list of received pins.
     */
    public static final int MAX_SHARED = 256;
    /**
     * setShared refuses to turn on sharing at this count, and shareable returns at most this many.
     */
    public static final int MAX_SHAREABLE = 32;

    private static final String KEY_POINTS = "Points";
    private static final String KEY_TRACKED = "Tracked";
    private static final String KEY_WORLDS = "Worlds";
    private static final String LEGACY_KEY_POINTS = "Waypoints";
    private static final char SHARED_ID_SEPARATOR = '|';

    // Fixed colour ring; quick-add walks it in order.
    private static final int[] PALETTE = {
            0xFF6BD5FF, 0xFFFFC24B, 0xFF7BE38B, 0xFFFF7BA6,
            0xFFC08BFF, 0xFFFF9A5C, 0xFF63E6D2, 0xFFFF6B6B
    };
    private static final String QUICK_PREFIX = "Point ";
    // %08x%04x: low 32 bits of the current time in milliseconds + 16-bit
    // per-session counter.
    private static final String ID_FORMAT = "%08x%04x";
    /**
     * Keeps the counter to four hex digits, so the 65537th id of a session gets counter 0000
     * again; the clock part then keeps the ids apart.
     */
    private static final int ID_COUNTER_MASK = 0xffff;
    private static final WaypointStore INSTANCE = new WaypointStore();

    /**
     * Insertion-ordered, so save writes worlds in the order they were first opened or loaded.
     */
    private final Map<String, List<Waypoint>> worlds = new LinkedHashMap<>();
    private final List<Waypoint> unassigned = new ArrayList<>();
    private final List<Waypoint> shared = new ArrayList<>();
    /**
     * While a world is open this is the same list object held in worlds, so edits write straight
     * through to the stored world; off-world it is a fresh list that nothing else holds.
     */
    private List<Waypoint> own = new ArrayList<>();
    private String worldKey;
    private String tracked;
    /**
     * Bumped by every change, including changes to the received shared list.
     */
    private int version;
    /**
     * Bumped only through touch(true), so replaceShared and clearShared leave it alone.
     */
    private int shareVersion;
    /**
     * Grows without bound; paletteColor uses floorMod, so even a value past Integer.MAX_VALUE that
     * wraps negative still maps into the ring.
     */
    private int paletteCursor;
    private int idCounter;

    private WaypointStore() {}

    public static WaypointStore getInstance() {
        return INSTANCE;
    }

    public static int paletteColor(int index) {
        // floorMod keeps the index in range for any int: with 8 colours, 9 gives slot 1 and -1
        // gives slot 7.
        return PALETTE[Math.floorMod(index, PALETTE.length)];
    }

    public static int paletteSize() {
        return PALETTE.length;
    }

    /**
     * Session-unique waypoint id: 8 hex digits of the clock followed by
     * 4 hex digits of a per-session counter.
     */
    public static String newId() {
        // Time is masked to its low 32 bits and cast to int, and %08x prints a negative int as its
        // two's-complement hex, so the id is always 12 hex characters.
        return String.format(
                Locale.US,
                ID_FORMAT,
                (int)(System.currentTimeMillis() & 0xffffffffL),
                INSTANCE.idCounter++ & ID_COUNTER_MASK);
    }

    public List<Waypoint> own() {
        // A read-only view of the list held at call time; after openWorld, closeWorld or load
        // reassigns own, an earlier view still shows the old list.
        return Collections.unmodifiableList(own);
    }

    public List<Waypoint> shared() {
        return Collections.unmodifiableList(shared);
    }

    public int version() {
        return version;
    }

    public int shareVersion() {
        return shareVersion;
    }

    public String worldKey() {
        return worldKey;
    }

    /**
     * Attach to (or create) the container for {@code worldKey}. Re-opening
     * the world that is already open, or passing null, does nothing.
     */
    public void openWorld(String worldKey) {
        // Comparing with the current key makes repeated calls from a per-tick caller cheap and
        // keeps the version counters still.
        if (worldKey == null || worldKey.equals(this.worldKey)) {
            return;
        }
        this.worldKey = worldKey;
        own = worlds.computeIfAbsent(worldKey, key -> new ArrayList<>());
        // Adoption runs before the tracked check so an adopted point can still satisfy a tracked
        // id.
        adoptUnassigned();
        // Drop a tracked id that no longer resolves in this world.
        if (tracked != null && byId(tracked) == null) {
            tracked = null;
        }
        // The whole own list changed, which may change which pins are shared, so both counters
        // move.
        touch(true);
    }

    /** Detach without discarding the stored world lists. */
    public void closeWorld() {
        if (worldKey == null) {
            return;
        }
        worldKey = null;
        // The tracked id is kept here; trackedWaypoint clears it later if it no longer resolves.
        own = new ArrayList<>();
        touch(true);
    }

    /** "namespace:path" of the live level, or empty off-world. */
    public String currentDimension() {
        return mc.level == null ? "" : mc.level.dimension().identifier().toString();
    }

    public boolean isEmpty() {
        return own.isEmpty();
    }

    public int count() {
        return own.size();
    }

    /**
     * Own pins are searched before shared ones, so on an id collision the own pin wins.
     */
    public Waypoint byId(String id) {
        if (id == null) {
            return null;
        }

        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).id().equals(id)) {
                return own.get(i);
            }
        }

        for (int i = 0; i < shared.size(); i++) {
            if (shared.get(i).id().equals(id)) {
                return shared.get(i);
            }
        }

        return null;
    }

    /**
     * Fills {@code out} (cleared first) with the waypoints that should paint
     * on the live hud — visible own pins in the active dim, plus shared pins
     * in the active dim if {@code includeShared} is set. Off-world (null or
     * empty dim) yields an empty list.
     */
    public void collectVisible(String dim, boolean includeShared, List<Waypoint> out) {
        out.clear();
        // An empty dimension is what currentDimension returns off-world.
        if (dim == null || dim.isEmpty()) {
            return;
        }

        for (int i = 0; i < own.size(); i++) {
            Waypoint waypoint = own.get(i);
            if (waypoint.visible() && waypoint.dimension().equals(dim)) {
                out.add(waypoint);
            }
        }

        if (!includeShared) {
            return;
        }

        for (int i = 0; i < shared.size(); i++) {
            Waypoint waypoint = shared.get(i);
            // Received pins are matched on dimension only; their visible flag is not checked.
            if (waypoint.dimension().equals(dim)) {
                out.add(waypoint);
            }
        }
    }

    /**
     * Place a new local waypoint. Returns null on empty name, full list,
     * no open world, missing pos or missing dimension.
     */
    public Waypoint add(String name, BlockPos pos, String dim, int color, String glyph, boolean shared) {
        // The emptiness check runs on the sanitized result, so a name that sanitizes to empty is
        // refused.
        name = Waypoint.sanitizeName(name);
        if (worldKey == null || name.isEmpty() || pos == null || dim == null || dim.isEmpty()
                || own.size() >= MAX_OWN) {
            return null;
        }

        // New pins start visible, with an empty owner and the current time as creation time.
        Waypoint waypoint = new Waypoint(
                newId(),
                name,
                dim,
                Waypoint.clampCoordinate(pos.getX()),
                Waypoint.clampCoordinate(pos.getY()),
                Waypoint.clampCoordinate(pos.getZ()),
                color,
                WaypointIcon.byGlyph(glyph).getGlyph(),
                shared,
                true,
                "",
                System.currentTimeMillis());
        own.add(waypoint);
        // shareVersion moves only when the new pin is shared, since an unshared pin does not
        // change what is broadcast.
        touch(shared);

        return waypoint;
    }

    public Waypoint quickAdd(boolean shared) {
        return mc.player == null ? null : quickAdd(mc.player.blockPosition(), shared);
    }

    /**
     * One-keypress add at {@code pos}, stepping through the palette so
     * consecutive quick-adds get different colours.
     */
    public Waypoint quickAdd(BlockPos pos, boolean shared) {
        // paletteCursor is still advanced below even when add refuses, for example on a full list,
        // so the next quick-add skips that colour.
        if (mc.player == null || mc.level == null) {
            return null;
        }
        return add(
                nextQuickName(),
                pos,
                currentDimension(),
                paletteColor(paletteCursor++),
                WaypointIcon.DEFAULT.getGlyph(),
                shared);
    }

    /** Next free {@code Point N} label that no own waypoint uses yet. */
    public String nextQuickName() {
        // Starts just past the current count and steps up on collisions: with three pins named
        // Point 1, Point 4 and Home, it tries Point 4, finds it taken, and returns Point 5.
        int n = own.size() + 1;
        while (findByName(QUICK_PREFIX + n) != null) {
            n++;
        }
        return QUICK_PREFIX + n;
    }

    /** Exact, case-insensitive match against own waypoints only. */
    public Waypoint findByName(String name) {
        if (name == null) {
            return null;
        }

        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).name().equalsIgnoreCase(name)) {
                return own.get(i);
            }
        }

        return null;
    }

    /**
     * Removes the own waypoint with this exact id, clearing the tracked id
     * if it pointed at it.
     */
    public boolean remove(String id) {
        for (int i = 0; i < own.size(); i++) {
            Waypoint waypoint = own.get(i);
            if (!waypoint.id().equals(id)) {
                continue;
            }

            own.remove(i);
            // Done before touch so listeners reading the counters see the tracked id already
            // cleared.
            if (id.equals(tracked)) {
                tracked = null;
            }
            touch(waypoint.shared());
            return true;
        }

        return false;
    }

    /** Id-keyed in-place update of an own waypoint; non-local waypoints are refused. */
    public boolean replace(Waypoint waypoint) {
        // Only pins that pass isLocal are accepted, so received shared pins can never be written
        // into own.
        if (waypoint == null || !waypoint.isLocal()) {
            return false;
        }

        for (int i = 0; i < own.size(); i++) {
            Waypoint current = own.get(i);
            if (!current.id().equals(waypoint.id())) {
                continue;
            }

            own.set(i, waypoint);
            // Either side being shared bumps shareVersion, which covers sharing, unsharing and
            // editing an already shared pin.
            touch(current.shared() || waypoint.shared());
            return true;
        }

        return false;
    }

    public boolean rename(String id, String newName) {
        Waypoint waypoint = ownById(id);
        String normalized = Waypoint.sanitizeName(newName);
        // Short-circuiting means replace runs only when the pin exists and the sanitized name is
        // not empty.
        return waypoint != null && !normalized.isEmpty() && replace(waypoint.withName(normalized));
    }

    public boolean recolor(String id, int color) {
        Waypoint waypoint = ownById(id);
        return waypoint != null && replace(waypoint.withColor(color));
    }

    public boolean setGlyph(String id, String glyph) {
        Waypoint waypoint = ownById(id);
        return waypoint != null && replace(waypoint.withGlyph(glyph));
    }

    /**
     * Toggle the share bit — caps shared count at {@link #MAX_SHAREABLE}.
     * Returns whether the waypoint was changed (false if the cap refused
     * the toggle or the bit was already set that way).
     */
    public boolean setShared(String id, boolean value) {
        Waypoint waypoint = ownById(id);
        if (waypoint == null || waypoint.shared() == value) {
            return false;
        }

        // The cap applies only when turning sharing on; turning it off is always allowed.
        if (value && sharedCount() >= MAX_SHAREABLE) {
            return false;
        }

        return replace(waypoint.withShared(value));
    }

    public boolean setVisible(String id, boolean value) {
        Waypoint waypoint = ownById(id);
        // Returns false without touching the counters when the flag already has the requested
        // value.
        return waypoint != null && waypoint.visible() != value && replace(waypoint.withVisible(value));
    }

    public boolean moveHere(String id) {
        Waypoint waypoint = ownById(id);
        if (waypoint == null || mc.player == null || mc.level == null) {
            return false;
        }

        BlockPos pos = mc.player.blockPosition();
        // The pin takes the player's x, y and z and the dimension the player is in.
        Waypoint moved = waypoint.withPosition(pos.getX(), pos.getY(), pos.getZ());
        return replace(new Waypoint(
                moved.id(),
                moved.name(),
                currentDimension(),
                moved.x(),
                moved.y(),
                moved.z(),
                moved.color(),
                moved.glyph(),
                moved.shared(),
                moved.visible(),
                moved.owner(),
                moved.createdAt()));
    }

    public int sharedCount() {
        int total = 0;
        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).shared()) {
                total++;
            }
        }
        return total;
    }

    /** Up to {@link #MAX_SHAREABLE} shared own waypoints, in insertion order. */
    public List<Waypoint> shareable() {
        List<Waypoint> list = new ArrayList<>();
        // The size check stops the scan as soon as MAX_SHAREABLE pins are collected.
        for (int i = 0; i < own.size() && list.size() < MAX_SHAREABLE; i++) {
            Waypoint waypoint = own.get(i);
            if (waypoint.shared()) {
                list.add(waypoint);
            }
        }

        return list;
    }

    public String tracked() {
        return tracked;
    }

    public boolean isTracked(String id) {
        return id != null && id.equals(tracked);
    }

    /** Set or clear the tracked waypoint. An unknown id clears it. */
    public void setTracked(String id) {
        // Only ids that resolve through byId at call time are stored; anything else leaves nothing
        // tracked.
        tracked = id != null && byId(id) != null ? id : null;
    }

    public void toggleTracked(String id) {
        // Passing the tracked id clears it; any other id goes through setTracked's check.
        setTracked(id != null && id.equals(tracked) ? null : id);
    }

    /**
     * Live tracked Waypoint, or null when there is none (no tracked id,
     * lookup miss, or not in the current dimension).
     */
    public Waypoint trackedWaypoint() {
        if (tracked == null) {
            return null;
        }

        Waypoint waypoint = byId(tracked);
        if (waypoint == null) {
            // A missing pin clears the stale id as a side effect, while a dimension mismatch keeps
            // it, so the pin shows again on returning to its dimension.
            tracked = null;
            return null;
        }

        if (!waypoint.dimension().equals(currentDimension())) {
            return null;
        }

        return waypoint;
    }

    /**
     * Swap the shared list with {@code those}, bumping {@link #version}.
     * Skips nulls and locals and caps the list at {@link #MAX_SHARED}.
     */
    public void replaceShared(List<Waypoint> those) {
        shared.clear();
        // A null list still bumps version, so callers redraw with the shared pins gone.
        if (those == null) {
            version++;
            return;
        }

        for (int i = 0; i < those.size() && shared.size() < MAX_SHARED; i++) {
            Waypoint waypoint = those.get(i);
            if (waypoint != null && !waypoint.isLocal()) {
                // Ids are rewritten on copy, so an owner "p1" with id "0000002a0001" is stored as
                // "p1|0000002a0001".
                shared.add(namespaced(waypoint));
            }
        }

        version++;
    }

    /**
     * Shared id becomes {@code owner|originalId} so pins from different
     * owners can't collide.
     */
    private static Waypoint namespaced(Waypoint waypoint) {
        return new Waypoint(
                waypoint.owner() + SHARED_ID_SEPARATOR + waypoint.id(),
                waypoint.name(),
                waypoint.dimension(),
                waypoint.x(),
                waypoint.y(),
                waypoint.z(),
                waypoint.color(),
                waypoint.glyph(),
                waypoint.shared(),
                waypoint.visible(),
                waypoint.owner(),
                waypoint.createdAt());
    }

    /** Drop all received shared waypoints. */
    public void clearShared() {
        // Skipping the bump on an empty list avoids needless redraws.
        if (shared.isEmpty()) {
            return;
        }

        shared.clear();
        version++;
    }

    /** Write every non-empty world list, any unassigned points and the tracked id. */
    public void save(JsonObject root) {
        JsonObject worldsJson = new JsonObject();
        for (Map.Entry<String, List<Waypoint>> entry : worlds.entrySet()) {
            // Empty world lists are not written, so a world whose pins were all removed is absent
            // after the next load.
            if (!entry.getValue().isEmpty()) {
                worldsJson.add(entry.getKey(), write(entry.getValue()));
            }
        }

        // Worlds is always written, even empty, so load's hasWorlds check passes on the next
        // start.
        root.add(KEY_WORLDS, worldsJson);
        if (!unassigned.isEmpty()) {
            root.add(KEY_POINTS, write(unassigned));
        }
        if (tracked != null) {
            root.addProperty(KEY_TRACKED, tracked);
        }
    }

    /**
     * Replaces {@link #worlds}, {@link #unassigned} and {@link #tracked}
     * together; does nothing unless the root holds a Worlds object or a
     * Points array.
     */
    public void load(JsonObject root) {
        if (root == null) {
            return;
        }

        boolean hasWorlds = root.has(KEY_WORLDS) && root.get(KEY_WORLDS).isJsonObject();
        boolean hasPoints = root.has(KEY_POINTS) && root.get(KEY_POINTS).isJsonArray();
        // Without either key the current state is left as is rather than wiped.
        if (!hasWorlds && !hasPoints) {
            return;
        }

        // tracked is cleared here and restored from the root only if it holds a non-null value.
        worlds.clear();
        unassigned.clear();
        tracked = null;
        if (hasWorlds) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(KEY_WORLDS).entrySet()) {
                // Non-array entries are skipped, so their world keys are not restored.
                if (!entry.getValue().isJsonArray()) {
                    continue;
                }

                List<Waypoint> list = new ArrayList<>();
                readInto(entry.getValue().getAsJsonArray(), list);
                worlds.put(entry.getKey(), list);
            }
        }

        if (hasPoints) {
            readInto(root.getAsJsonArray(KEY_POINTS), unassigned);
        }

        // clear dropped the list own pointed at, so own must be re-bound to the open world's newly
        // loaded list or edits would miss the stored data.
        own = worldKey == null ? new ArrayList<>() : worlds.computeIfAbsent(worldKey, key -> new ArrayList<>());
        adoptUnassigned();
        // The restored id is not checked with byId; trackedWaypoint clears it later if it does not
        // resolve.
        if (root.has(KEY_TRACKED) && !root.get(KEY_TRACKED).isJsonNull()) {
            tracked = root.get(KEY_TRACKED).getAsString();
        }

        touch(true);
    }

    /**
     * Adoption of the old single-world {@code Waypoints} array into
     * {@link #unassigned}; moved into the open world right away if there is
     * one, otherwise on the next {@link #openWorld}. No-op once any
     * per-world or unassigned points exist.
     */
    public void importLegacy(JsonObject root) {
        // Runs only while no point is stored, so a legacy array never overwrites or merges with
        // data loaded from the newer keys; the empty list of an open world holds none.
        if (root == null || worlds.values().stream().anyMatch(list -> !list.isEmpty()) || !unassigned.isEmpty()) {
            return;
        }

        if (!(root.has(LEGACY_KEY_POINTS) && root.get(LEGACY_KEY_POINTS).isJsonArray())) {
            return;
        }

        readInto(root.getAsJsonArray(LEGACY_KEY_POINTS), unassigned);
        adoptUnassigned();
        touch(true);
    }

    private void adoptUnassigned() {
        if (worldKey == null || unassigned.isEmpty()) {
            return;
        }

        // The MAX_OWN cap applies against the open world's existing pins: with 60 own and 10
        // unassigned, 4 are adopted and the clear below drops the other 6.
        for (int i = 0; i < unassigned.size() && own.size() < MAX_OWN; i++) {
            own.add(unassigned.get(i));
        }

        unassigned.clear();
    }

    private static JsonArray write(List<Waypoint> waypoints) {
        JsonArray array = new JsonArray();
        for (int i = 0; i < waypoints.size(); i++) {
            array.add(waypoints.get(i).save());
        }

        return array;
    }

    private static void readInto(JsonArray array, List<Waypoint> out) {
        for (JsonElement element : array) {
            // The cap counts entries already in out, and continue rather than break means the rest
            // of the array is still walked.
            if (!element.isJsonObject() || out.size() >= MAX_OWN) {
                continue;
            }

            Waypoint waypoint = Waypoint.load(element.getAsJsonObject());
            // Elements that Waypoint.load returns null for are skipped.
            if (waypoint != null) {
                out.add(waypoint);
            }
        }
    }

    /**
     * Unlike byId it ignores received shared pins, which is why every edit method that uses it can
     * only change own pins.
     */
    private Waypoint ownById(String id) {
        if (id == null) {
            return null;
        }

        for (int i = 0; i < own.size(); i++) {
            if (own.get(i).id().equals(id)) {
                return own.get(i);
            }
        }

        return null;
    }

    /**
     * Every mutation calls this once; pass true whenever the set or content of shared own pins may
     * have changed.
     */
    private void touch(boolean shareChanged) {
        version++;
        if (shareChanged) {
            shareVersion++;
        }
    }
}
