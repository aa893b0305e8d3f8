/*
 * Syncs graffiti with a remote service once per client tick: it tracks the local identity, server
 * and dimension, prunes the local store, and decides when to post. A post carries the server
 * cursor plus up to 32 queued sprays and 32 queued erasures for the current dimension, and only
 * one request is allowed in flight at a time. Responses are parsed on the completion thread and
 * applied on the client thread, but only if the epoch, server and dimension captured at send time
 * still match. requestSnapshot resets the cursor, bumps the epoch and makes the next tick send at
 * once, so any context change both refetches everything and discards stale replies.
 */
package evo.systems.graffiti;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.cosmetics.GraffitiModule;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.social.SocialService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Drives the graffiti sync: uploads local sprays and erasures, and pulls and applies others' sprays. */
public final class GraffitiNetwork {

    /**
     * These constants are the JSON field names on the wire and must match what the service sends
     * and expects.
     */
    private static final String ACTION_SPRAY = "spray";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_SERVER = "server";
    private static final String KEY_DIMENSION = "dim";
    private static final String KEY_SINCE = "since";
    private static final String KEY_SPRAYS = "sprays";
    private static final String KEY_ERASE = "erase";
    private static final String KEY_GONE = "gone";
    private static final String KEY_FULL = "full";
    private static final String KEY_AT = "at";
    private static final String KEY_GRAFFITI = "k";
    private static final String KEY_ANCHOR_X = "bx";
    private static final String KEY_ANCHOR_Y = "by";
    private static final String KEY_ANCHOR_Z = "bz";
    private static final String KEY_FACE = "f";
    private static final String KEY_ROLL = "r";
    private static final String KEY_SIZE = "s";
    private static final String KEY_TTL = "ttl";
    private static final String KEY_AGE = "age";
    private static final String KEY_OWNER = "u";
    private static final String PUSH_FAILURE = "graffiti sync failed: {}";
    private static final String STATUS_FAILURE = "graffiti sync rejected with status {}";
    private static final String RESPONSE_FAILURE = "graffiti sync response parse failed";

    /** Poll cadence while another Evo user is nearby. */
    private static final int FAST_INTERVAL_TICKS = 10;

    /** Poll cadence while the module is enabled. */
    private static final int IDLE_INTERVAL_TICKS = FAST_INTERVAL_TICKS * 10;

    /** Poll cadence while the module is disabled. */
    private static final int PASSIVE_INTERVAL_TICKS = IDLE_INTERVAL_TICKS * 6;

    /** How often nearby players are scanned for Evo users. */
    private static final int NEIGHBOUR_SCAN_TICKS = 20;

    /** How often expired and evicted sprays are pruned. */
    private static final int PRUNE_INTERVAL_TICKS = 40;

    /** Local cap on active sprays per user; past it the oldest own spray is evicted. */
    public static final int MAX_ACTIVE_PER_USER = 12;

    /** Per-request bound; backlogs drain across ticks rather than one huge body. */
    private static final int MAX_BATCH = 32;
    /**
     * Shared cap for both queues; when full, the oldest entry is dropped to make room.
     */
    private static final int MAX_QUEUE = 256;
    /** Cursor value that requests a full snapshot. */
    private static final long SNAPSHOT_CURSOR = 0L;
    /** Remote sprays older than this play no sound. */
    private static final long SOUND_MAX_AGE_MILLIS = 8_000L;
    /**
     * Names longer than this give a null identity, which turns sync off for that tick.
     */
    private static final int MAX_IDENTITY_LENGTH = 32;
    /**
     * Erasures are queued as "dimension|faceKey" so they can be filtered by dimension and split
     * again on drain.
     */
    private static final char QUEUE_SEPARATOR = '|';
    private static final String DEFAULT_PORT_SUFFIX = ":25565";
    private static final String HOST_TRAILING_DOT = ".";

    /** Sprays and erasures awaiting upload, each bounded by MAX_QUEUE. */
    private static final ArrayDeque<GraffitiTag> pendingSprays = new ArrayDeque<>();
    private static final Set<String> pendingErasures = new LinkedHashSet<>();

    /**
     * Volatile because it is cleared on the HTTP completion thread as well as the client thread
     * and read by tick.
     */
    private static volatile boolean requestInFlight;

    /** The local player's identity; null while there is no player or the name is unusable. */
    private static String identity;
    /**
     * The server and dimension the current sync state belongs to; null means no sync context, so
     * the next match counts as a change.
     */
    private static String server;
    private static String dimension;
    private static boolean showedOthers = true;
    /**
     * Server cursor returned as "at"; 0 asks the service for a full snapshot.
     */
    private static long since;
    /**
     * Bumped by every requestSnapshot; a response whose captured epoch differs is discarded.
     */
    private static int epoch;
    /**
     * Ticks since the last send; requestSnapshot sets it to the passive interval so the next check
     * already counts as elapsed.
     */
    private static int ticks;
    private static int scanTicks;
    private static int pruneTicks;
    private static boolean neighbourNear;

    private GraffitiNetwork() {
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(GraffitiNetwork::tick);
    }

    /** The local player's identity, as last seen on tick. */
    public static String localIdentity() {
        return identity;
    }

    /** Queues a fresh local spray for upload, dropping the oldest queued spray when the queue is full. */
    public static void publish(GraffitiTag tag) {
        if (tag == null) {
            return;
        }
        // Drops from the head, so the oldest queued sprays are lost first when uploads lag.
        while (pendingSprays.size() >= MAX_QUEUE) {
            pendingSprays.pollFirst();
        }
        // Sprays from any dimension are queued, but only those matching the current dimension are
        // sent.
        pendingSprays.addLast(tag);
        // Erase own sprays evicted past the per-user cap.
        for (GraffitiTag victim : GraffitiStore.getInstance().evictOwned(identity, MAX_ACTIVE_PER_USER)) {
            queueErasure(victim.dimension(), victim.faceKey());
        }
    }

    /** Removes and erases your own spray; only hides someone else's locally. */
    public static void erase(GraffitiTag tag) {
        if (tag == null) {
            return;
        }
        GraffitiStore store = GraffitiStore.getInstance();
        // Only the owner's erase reaches the server; the spray is removed locally first, then
        // queued.
        if (tag.isOwnedBy(identity)) {
            store.remove(tag.dimension(), tag.faceKey());
            queueErasure(tag.dimension(), tag.faceKey());
            return;
        }
        // Hiding is local only and queues nothing, so the spray stays on the server for everyone
        // else.
        store.hide(tag.dimension(), tag.faceKey());
    }

    /** Wipes every spray you own, locally and server-side. */
    public static void wipeOwn() {
        for (GraffitiTag tag : GraffitiStore.getInstance().removeOwned(identity)) {
            queueErasure(tag.dimension(), tag.faceKey());
        }
    }

    /** Queues an erasure of a face in a dimension, dropping the oldest queued one when the queue is full. */
    private static void queueErasure(String dimension, String faceKey) {
        // LinkedHashSet keeps insertion order, so the iterator's first element is the oldest;
        // re-adding an existing entry neither duplicates it nor moves it.
        while (pendingErasures.size() >= MAX_QUEUE) {
            Iterator<String> oldest = pendingErasures.iterator();
            oldest.next();
            oldest.remove();
        }
        pendingErasures.add(dimension + QUEUE_SEPARATOR + faceKey);
    }

    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) {
            // Leaving the world clears queues, identity and cursor; epoch, tick counters and
            // showedOthers are left as they are.
            reset();
            return;
        }
        // Refreshed every tick so publish, erase and wipeOwn check ownership against the current
        // name.
        identity = identityOf(client);
        String currentDimension = client.level.dimension().identifier().toString();
        GraffitiModule module = GraffitiModule.INSTANCE;
        GraffitiStore store = GraffitiStore.getInstance();

        // Prune even while sync is off.
        if (++pruneTicks >= PRUNE_INTERVAL_TICKS) {
            pruneTicks = 0;
            if (store.isOpen()) {
                long now = System.currentTimeMillis();
                // Own sprays pruned before they expired are erased server-side too.
                for (GraffitiTag lapsed : store.prune(now, client.level, currentDimension)) {
                    // Only sprays that were removed before their expiry and that the local player
                    // owns get an erasure; expired ones are left alone.
                    if (!lapsed.isExpired(now) && lapsed.isOwnedBy(identity)) {
                        queueErasure(lapsed.dimension(), lapsed.faceKey());
                    }
                }
            }
        }

        String currentServer = serverKey(client);
        // While sync is off, off-server or without an identity, queued work is dropped and a
        // snapshot is requested every tick; each call bumps the epoch, so any reply still in
        // flight is discarded.
        if (!module.syncs() || currentServer == null || identity == null) {
            pendingSprays.clear();
            pendingErasures.clear();
            server = null;
            dimension = null;
            requestSnapshot();
            return;
        }

        // Queued sprays and erasures belonged to the old server, so they are cleared rather than
        // sent to the new one.
        if (!currentServer.equals(server)) {
            pendingSprays.clear();
            pendingErasures.clear();
            server = currentServer;
            requestSnapshot();
        }
        if (!currentDimension.equals(dimension)) {
            dimension = currentDimension;
            requestSnapshot();
        }
        if (module.showsOthers() != showedOthers) {
            // Toggling whether others are shown needs a fresh snapshot.
            showedOthers = module.showsOthers();
            requestSnapshot();
        }

        if (++scanTicks >= NEIGHBOUR_SCAN_TICKS) {
            scanTicks = 0;
            // Neighbour scans run every 20 ticks and their result sets the poll cadence below.
            neighbourNear = hasEvoNeighbour(client);
        }
        // The counter keeps running while a request is in flight, so a slow reply can make the
        // next send due right away.
        ticks++;
        if (requestInFlight) {
            return;
        }
        // Send when something is pending or the poll interval has elapsed.
        if (!hasPending() && ticks < pollInterval(module)) {
            return;
        }
        ticks = 0;
        send(client);
    }

    private static int pollInterval(GraffitiModule module) {
        // A nearby Evo user selects the fast cadence even when the module is disabled.
        return neighbourNear ? FAST_INTERVAL_TICKS
                : module.isEnabled() ? IDLE_INTERVAL_TICKS : PASSIVE_INTERVAL_TICKS;
    }

    /** Resets the cursor so the next poll fetches a full snapshot right away, and invalidates in-flight responses. */
    private static void requestSnapshot() {
        since = SNAPSHOT_CURSOR;
        // Any interval is at most PASSIVE_INTERVAL_TICKS, so after the next tick's increment the
        // poll check passes.
        ticks = PASSIVE_INTERVAL_TICKS;
        epoch++;
    }

    private static boolean hasPending() {
        for (GraffitiTag tag : pendingSprays) {
            if (tag.dimension().equals(dimension)) {
                return true;
            }
        }
        String prefix = dimension + QUEUE_SEPARATOR;
        for (String erase : pendingErasures) {
            if (erase.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static void send(Minecraft client) {
        JsonObject body = SocialService.actionBody(ACTION_SPRAY);
        // With no body nothing is sent and the queues stay untouched, but ticks is already zero,
        // so the retry waits a full interval.
        if (body == null) {
            return;
        }
        body.addProperty(KEY_UUID, identity);
        body.addProperty(KEY_SERVER, server);
        body.addProperty(KEY_DIMENSION, dimension);
        body.addProperty(KEY_SINCE, since);

        // Drained items leave the queue now and are put back by requeue only if the request fails.
        List<GraffitiTag> uploaded = drainSprays();
        if (!uploaded.isEmpty()) {
            JsonArray sprays = new JsonArray();
            for (int i = 0; i < uploaded.size(); i++) {
                sprays.add(toJson(uploaded.get(i)));
            }
            body.add(KEY_SPRAYS, sprays);
        }
        List<String> erased = drainErasures();
        if (!erased.isEmpty()) {
            JsonArray erase = new JsonArray();
            for (int i = 0; i < erased.size(); i++) {
                erase.add(erased.get(i));
            }
            body.add(KEY_ERASE, erase);
        }

        // Captured here because since may be reset by another snapshot request before the reply
        // arrives.
        boolean wantSnapshot = since == SNAPSHOT_CURSOR;
        // Responses apply only while no new snapshot was requested after this send.
        int sentEpoch = epoch;
        String sentDimension = dimension;
        String sentServer = server;
        // Set before posting so the next tick cannot start a second request.
        requestInFlight = true;
        // This callback runs on whichever thread completes the future, not the client thread.
        SocialService.post(body).whenComplete((response, error) -> {
            // Any transport error or non-200 status puts the drained sprays and erasures back on
            // the client thread, but only while still on the server they were sent to.
            if (error != null || response == null || response.statusCode() != 200) {
                client.execute(() -> {
                    if (sentServer.equals(server)) {
                        requeue(uploaded, erased, sentDimension);
                    }
                    requestInFlight = false;
                });
                if (response != null && response.statusCode() != 200) {
                    EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, response.statusCode());
                } else {
                    EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error == null ? "no response" : error.toString());
                }
                return;
            }
            try {
                JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                // A missing or non-primitive "at" yields 0, so the next poll asks for a full
                // snapshot again.
                long cursor = root.has(KEY_AT) && root.get(KEY_AT).isJsonPrimitive() ? root.get(KEY_AT).getAsLong() : 0L;
                JsonArray remoteSprays = root.get(KEY_SPRAYS) != null && root.get(KEY_SPRAYS).isJsonArray()
                        ? root.get(KEY_SPRAYS).getAsJsonArray() : new JsonArray();
                JsonArray gone = root.get(KEY_GONE) != null && root.get(KEY_GONE).isJsonArray()
                        ? root.get(KEY_GONE).getAsJsonArray() : new JsonArray();
                // "full" counts only when this request asked for a snapshot, so an incremental
                // reply can never trigger reconcile.
                boolean snapshot = wantSnapshot && root.has(KEY_FULL) && root.get(KEY_FULL).isJsonPrimitive()
                        && root.get(KEY_FULL).getAsBoolean();
                // Apply on the client thread.
                client.execute(() -> {
                    try {
                        apply(sentEpoch, sentServer, sentDimension, snapshot, cursor, remoteSprays, gone);
                    } catch (RuntimeException exception) {
                        EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, exception);
                    } finally {
                        // Release only after the response has been applied.
                        requestInFlight = false;
                    }
                });
            } catch (RuntimeException exception) {
                // A malformed body releases the flag without requeuing; the cursor stays
                // unchanged, so the next poll asks for the same range again.
                requestInFlight = false;
                EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, exception);
            }
        });
    }

    /**
     * Walks the queue in order, skipping other dimensions, and stops after 32 items; in the
     * overworld, [overworld A, nether B, overworld C] drains to [A, C] and leaves B queued. The
     * list is allocated only once something matches.
     */
    private static List<GraffitiTag> drainSprays() {
        List<GraffitiTag> drained = null;
        Iterator<GraffitiTag> iterator = pendingSprays.iterator();
        while (iterator.hasNext() && (drained == null || drained.size() < MAX_BATCH)) {
            GraffitiTag tag = iterator.next();
            if (!tag.dimension().equals(dimension)) {
                continue;
            }
            iterator.remove();
            if (drained == null) {
                drained = new ArrayList<>();
            }
            drained.add(tag);
        }
        return drained == null ? List.of() : drained;
    }

    private static List<String> drainErasures() {
        List<String> drained = null;
        String prefix = dimension + QUEUE_SEPARATOR;
        Iterator<String> iterator = pendingErasures.iterator();
        while (iterator.hasNext() && (drained == null || drained.size() < MAX_BATCH)) {
            String key = iterator.next();
            if (!key.startsWith(prefix)) {
                continue;
            }
            iterator.remove();
            if (drained == null) {
                drained = new ArrayList<>();
            }
            // The dimension prefix is stripped, so the wire carries only face keys, scoped by the
            // body's "dim" field.
            drained.add(key.substring(prefix.length()));
        }
        return drained == null ? List.of() : drained;
    }

    private static void requeue(List<GraffitiTag> sprays, List<String> erasures, String sentDimension) {
        // Walking backwards with addFirst keeps the original order at the head: [A, B] is re-added
        // as B then A, leaving A, B in front. When the queue is full, failed sprays are dropped
        // rather than evicting newer ones.
        for (int i = sprays.size() - 1; i >= 0; i--) {
            GraffitiTag tag = sprays.get(i);
            if (pendingSprays.size() < MAX_QUEUE) {
                pendingSprays.addFirst(tag);
            }
        }
        for (int i = 0; i < erasures.size(); i++) {
            // Erasures go back through queueErasure, so they rejoin at the tail under the
            // dimension they were sent with and may evict the oldest entries.
            queueErasure(sentDimension, erasures.get(i));
        }
    }

    private static JsonObject toJson(GraffitiTag tag) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_GRAFFITI, tag.key());
        json.addProperty(KEY_ANCHOR_X, tag.anchor().getX());
        json.addProperty(KEY_ANCHOR_Y, tag.anchor().getY());
        json.addProperty(KEY_ANCHOR_Z, tag.anchor().getZ());
        json.addProperty(KEY_FACE, tag.face().getName());
        json.addProperty(KEY_ROLL, tag.roll());
        json.addProperty(KEY_SIZE, tag.size());
        // Send the total lifetime so receivers map it through their own clock.
        json.addProperty(KEY_TTL, Math.max(0L, tag.expiresAt() - tag.placedAt()));
        return json;
    }

    private static void apply(int sentEpoch, String sentServer, String sentDimension, boolean snapshot,
            long cursor, JsonArray remoteSprays, JsonArray gone) {
        Minecraft client = Minecraft.getInstance();
        GraffitiModule module = GraffitiModule.INSTANCE;
        GraffitiStore store = GraffitiStore.getInstance();
        // Drop the response when the server, dimension or snapshot request changed since it was sent.
        if (client.player == null || !store.isOpen()
                || sentEpoch != epoch || !sentDimension.equals(dimension) || !sentServer.equals(server)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Squared radius compares against distanceToSqr without a square root.
        boolean hearing = module.isEnabled() && module.sharesSpraySound();
        double hearSq = module.hearRadius() * module.hearRadius();
        // Face keys are collected only for a snapshot; otherwise the immutable empty set is never
        // added to.
        Set<String> alive = snapshot ? new HashSet<>() : Set.of();
        for (JsonElement element : remoteSprays) {
            if (!element.isJsonObject()) {
                continue;
            }
            GraffitiTag tag = parse(element.getAsJsonObject(), sentDimension, now);
            if (tag == null) {
                continue;
            }
            // Recorded before the showsOthers check, so the set holds every valid face the server
            // reported.
            if (snapshot) {
                alive.add(tag.faceKey());
            }
            // Only fresh, nearby, accepted sprays play a sound, and only while others are shown.
            if (module.showsOthers() && store.accept(tag) && hearing
                    && now - tag.placedAt() <= SOUND_MAX_AGE_MILLIS
                    && client.player.distanceToSqr(tag.x(), tag.y(), tag.z()) <= hearSq) {
                SpraySounds.playSpray(tag.x(), tag.y(), tag.z());
            }
        }
        // Drop every face the server reports as gone.
        for (JsonElement element : gone) {
            if (element.isJsonPrimitive()) {
                store.drop(sentDimension, element.getAsString());
            }
        }
        // A full snapshot is authoritative: reconcile the dimension against it.
        if (snapshot && module.showsOthers()) {
            // A snapshot applied while others are hidden skips reconcile, so local state is not
            // trimmed against it.
            store.reconcile(sentDimension, alive, identity);
        }
        store.flush();
        // Advance the cursor only after the batch is applied.
        since = cursor;
    }

    private static GraffitiTag parse(JsonObject json, String dimension, long now) {
        // Missing any required field rejects the whole entry instead of guessing a position or
        // face.
        if (!json.has(KEY_GRAFFITI) || !json.has(KEY_FACE) || !json.has(KEY_ANCHOR_X) || !json.has(KEY_ANCHOR_Y)
                || !json.has(KEY_ANCHOR_Z)) {
            return null;
        }
        // Direction.byName gives null for an unknown face name, which rejects the entry.
        Direction face = Direction.byName(json.get(KEY_FACE).getAsString());
        if (face == null) {
            return null;
        }
        String key = json.get(KEY_GRAFFITI).getAsString();
        // Keys not in GraffitiCatalog are rejected, so only known textures are ever stored.
        if (GraffitiCatalog.byKey(key) == null) {
            return null;
        }
        // A tag without an owner is rejected.
        JsonElement ownerElement = json.get(KEY_OWNER);
        if (ownerElement == null || !ownerElement.isJsonPrimitive()) {
            return null;
        }
        JsonElement roll = json.get(KEY_ROLL);
        JsonElement size = json.get(KEY_SIZE);
        JsonElement age = json.get(KEY_AGE);
        JsonElement ttl = json.get(KEY_TTL);
        // Both times are mapped onto the local clock: with age 3000, ttl 60000 and local time N,
        // the tag is placed at N - 3000 and expires at N + 60000. Negative values are clamped to
        // 0.
        long ageMs = age != null && age.isJsonPrimitive() ? Math.max(0L, age.getAsLong()) : 0L;
        // Without a lifetime a tag lives one day.
        long ttlMs = ttl != null && ttl.isJsonPrimitive() ? Math.max(0L, ttl.getAsLong()) : 86400000L;
        BlockPos anchor = new BlockPos(json.get(KEY_ANCHOR_X).getAsInt(), json.get(KEY_ANCHOR_Y).getAsInt(),
                json.get(KEY_ANCHOR_Z).getAsInt());
        return new GraffitiTag(key, dimension, anchor, face,
                roll == null ? 0f : roll.getAsFloat(),
                size == null ? GraffitiModule.INSTANCE.decalSize() : size.getAsFloat(),
                ownerElement.getAsString(), now - ageMs, now + ttlMs);
    }

    private static void reset() {
        pendingSprays.clear();
        pendingErasures.clear();
        server = null;
        dimension = null;
        identity = null;
        since = SNAPSHOT_CURSOR;
        neighbourNear = false;
    }

    /** Throttled upstream by the caller to NEIGHBOUR_SCAN_TICKS. */
    private static boolean hasEvoNeighbour(Minecraft client) {
        if (client.level == null || client.player == null) {
            return false;
        }
        double radius = GraffitiModule.INSTANCE.hearRadius();
        double radiusSq = radius * radius;
        for (AbstractClientPlayer player : client.level.players()) {
            // Skips the local player and anyone beyond the hear radius, which is also used for
            // spray sounds.
            if (player == client.player || player.distanceToSqr(client.player) > radiusSq) {
                continue;
            }
            if (CosmeticSyncService.isEvoUser(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /** Normalizes the current server address, dropping the default port and a trailing dot. */
    private static String serverKey(Minecraft client) {
        // Normalization makes different spellings of one address share a key: " MC.Host.:25565"
        // becomes "mc.host". Only the default port is stripped; any other port stays in the key,
        // and a blank address gives null.
        ServerData data = client.getCurrentServer();
        if (data == null || data.ip == null) {
            return null;
        }
        String address = data.ip.trim().toLowerCase(Locale.ROOT);
        if (address.endsWith(DEFAULT_PORT_SUFFIX)) {
            address = address.substring(0, address.length() - DEFAULT_PORT_SUFFIX.length());
        }
        if (address.endsWith(HOST_TRAILING_DOT)) {
            address = address.substring(0, address.length() - HOST_TRAILING_DOT.length());
        }
        return address.isEmpty() ? null : address;
    }

    /** The trimmed, lower-cased player name, or null when it is blank or too long. */
    private static String identityOf(Minecraft client) {
        // Trimmed, then lower-cased with Locale.ROOT; blank or over-long names yield null, which
        // turns sync off.
        String name = client.player == null ? null : client.player.getScoreboardName();
        if (name == null) {
            return null;
        }
        name = name.trim();
        return !name.isEmpty() && name.length() <= MAX_IDENTITY_LENGTH ? name.toLowerCase(Locale.ROOT) : null;
    }
}
