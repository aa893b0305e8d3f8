/*
 * Runs on the client tick. tick checks its preconditions, tracks the session (identity, server and
 * dimension), rescans for nearby users, and decides whether to call send. send drains the pending
 * queue into a JSON body and posts it through SocialService. On a 200 reply it parses the cursor
 * and pat list inside the callback, then hands them to apply on the Minecraft thread. apply
 * discards replies whose captured epoch, server or dimension no longer match, moves the cursor
 * forward, and plays accepted pats through PatManager and the module's sound. pending and queued
 * are kept in step as an ordered list and a membership set. requestInFlight is the one field the
 * response callback writes directly, and it is volatile.
 */
package evo.systems.pat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.social.SocialService;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Pat sync transport over the shared social service.
 *
 * <p>Each tick the client queues locally patted entity ids and, when there is something to send or
 * another Evo user is nearby, posts them together with the current server, dimension and cursor. The
 * response carries the pats of others since that cursor, which are played on the Minecraft thread for
 * entities within the sync radius.
 *
 * <p>At most one request is in flight at a time, and an epoch counter lets a late reply detect that
 * the session it belongs to has since changed.
 */
public final class PatNetwork {

    /**
     * Action name handed to SocialService.actionBody. KEY_PATS and KEY_ENTITY are used in both
     * directions: send writes them and apply reads them back from the reply.
     */
    private static final String ACTION_PAT = "pat";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_SERVER = "server";
    private static final String KEY_DIMENSION = "dim";
    private static final String KEY_SINCE = "since";
    private static final String KEY_PATS = "pats";
    private static final String KEY_AT = "at";
    private static final String KEY_ENTITY = "e";
    private static final String KEY_AGE = "age";
    private static final String KEY_WANT = "want";
    private static final String PUSH_FAILURE = "pat sync failed: {}";
    private static final String STATUS_FAILURE = "pat sync rejected with status {}";
    private static final String RESPONSE_FAILURE = "pat sync response parse failed";

    /** Poll cadence while idle, in ticks (0.5s). */
    private static final int POLL_INTERVAL_TICKS = 10;

    /** How often the local area is rescanned for nearby Evo users, in ticks (1s). */
    private static final int NEIGHBOUR_SCAN_TICKS = 20;

    /** Cap on pats queued into one request so a burst can never grow the body without bound. */
    private static final int MAX_BATCH = 16;

    /** Upper bound on a player identifier before it is treated as invalid. */
    private static final int MAX_IDENTITY_LENGTH = 32;

    /**
     * Cursor for a fresh session. It is also the fallback when a reply lacks "at"; because apply
     * only moves the cursor forward, a fallback of 0 never rewinds it.
     */
    private static final long NO_CURSOR = 0L;

    /** Oldest pat this client will still play as a sound, in milliseconds; older ones only animate. */
    private static final long SOUND_MAX_AGE_MILLIS = 4000L;

    /**
     * Entity ids in publish order. send copies them into the body and then empties the list.
     */
    private static final IntArrayList pending = new IntArrayList();
    /**
     * Mirrors pending so publish can reject duplicates in constant time. Every place that clears
     * one clears the other.
     */
    private static final IntOpenHashSet queued = new IntOpenHashSet();

    /** At most one sync request is ever in flight, so responses cannot reorder or pile up. */
    private static volatile boolean requestInFlight;

    /**
     * Lower-cased scoreboard name from identityOf. It is refreshed on every tick that passes
     * tick's checks and nulled by reset.
     */
    private static String identity;

    /** Address of the server the active session is on. */
    private static String server;

    /** Dimension the active session is bound to. */
    private static String dimension;

    /** Distribution position of the active session; zero on a fresh join. */
    private static long since;

    /** Bumped whenever the tracked server or dimension changes so an in-flight reply can detect it is stale. */
    private static int epoch;

    /**
     * Ticks since the last neighbour scan. neighbourNear caches the scan result in between, so a
     * user who walks into range is noticed up to 20 ticks later.
     */
    private static int scanTicks;
    private static boolean neighbourNear;

    /**
     * Ticks since the last send. It keeps counting while a request is in flight, so a poll can go
     * out on the first tick after a slow request returns.
     */
    private static int ticks;

    private PatNetwork() {
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(PatNetwork::tick);
    }

    public static boolean active() {
        // Both fields are set only by tick after its checks pass and are nulled by reset, so
        // publish silently drops pats before the first good tick.
        return server != null && identity != null;
    }

    /**
     * Queues a locally patted entity to be sent on the next flush. Duplicates within one interval are
     * collapsed, and the queue is bounded by {@link #MAX_BATCH}, dropping the oldest entry when full.
     */
    public static void publish(LivingEntity target) {
        if (target == null || !active() || !PatPatModule.INSTANCE.syncs()) {
            return;
        }
        int id = target.getId();
        // add returns false for an id already queued, so patting the same entity twice before a
        // flush sends it only once.
        if (!queued.add(id)) {
            return;
        }
        if (pending.size() >= MAX_BATCH) {
            // Example: with 16 ids queued, a 17th removes the first id from both pending and
            // queued, so that id can be queued again later.
            queued.remove(pending.removeInt(0));
        }
        pending.add(id);
    }

    private static void tick(Minecraft client) {
        PatPatModule module = PatPatModule.INSTANCE;
        String target = serverKey(client);
        String self = identityOf(client);
        // Any missing piece ends the session through reset: no player or level, no server address,
        // no valid name, or the module or its sync switched off.
        if (client.player == null || client.level == null || target == null || self == null
                || !module.isEnabled() || !module.syncs()) {
            reset();
            return;
        }

        identity = self;
        String world = client.level.dimension().identifier().toString();
        // A new server or dimension starts a new session. The queue is dropped, the cursor returns
        // to zero, and epoch rises so that a reply belonging to the old session is ignored by
        // apply.
        if (!target.equals(server) || !world.equals(dimension)) {
            server = target;
            dimension = world;
            pending.clear();
            queued.clear();
            since = NO_CURSOR;
            epoch++;
        }

        if (++scanTicks >= NEIGHBOUR_SCAN_TICKS) {
            scanTicks = 0;
            neighbourNear = hasEvoNeighbour(client, module.syncRadius());
        }

        ticks++;

        // Scanning and tick counting still run while a request is pending, but nothing is sent
        // until the callback clears the flag.
        if (requestInFlight) {
            return;
        }

        boolean want = neighbourNear && module.showsOthers();
        // Local pats go out immediately. Without them, a request is only a poll, made when a
        // neighbour is near, others' pats are shown, and at least 10 ticks have passed. Example:
        // pending empty, want true and ticks 7 waits; ticks 10 polls.
        if (pending.isEmpty() && (!want || ticks < POLL_INTERVAL_TICKS)) {
            return;
        }

        ticks = 0;
        send(client, want);
    }

    private static void send(Minecraft minecraft, boolean want) {
        JsonObject body = SocialService.actionBody(ACTION_PAT);
        // Without a body, the queued pats are discarded instead of being kept for the next tick.
        if (body == null) {
            pending.clear();
            queued.clear();
            return;
        }

        body.addProperty(KEY_UUID, identity);
        body.addProperty(KEY_SERVER, server);
        body.addProperty(KEY_DIMENSION, dimension);
        // since carries the cursor from the last applied reply, and want says whether this client
        // will display others' pats.
        body.addProperty(KEY_SINCE, since);
        body.addProperty(KEY_WANT, want);

        if (!pending.isEmpty()) {
            JsonArray array = new JsonArray();
            for (int index = 0; index < pending.size(); index++) {
                JsonObject pat = new JsonObject();
                pat.addProperty(KEY_ENTITY, pending.getInt(index));
                array.add(pat);
            }
            body.add(KEY_PATS, array);
            // The queue is emptied before the request completes, so pats from a failed request are
            // not sent again.
            pending.clear();
            queued.clear();
        }

        // Snapshot of the session at send time, compared in apply against the session current when
        // the reply arrives.
        int sentEpoch = epoch;
        String sentServer = server;
        String sentDimension = dimension;
        // Set before post and cleared on every completion path: after apply for a good reply, and
        // directly on a parse failure, a non-200 status or an error.
        requestInFlight = true;

        SocialService.post(body).whenComplete((response, error) -> {
            if (error == null && response != null && response.statusCode() == 200) {
                try {
                    // Parsing happens inside the callback; only the plain values at and received
                    // are carried over to the Minecraft thread.
                    JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                    JsonElement serverTime = json.get(KEY_AT);
                    long at = serverTime != null && serverTime.isJsonPrimitive() ? serverTime.getAsLong() : NO_CURSOR;
                    JsonElement listElement = json.get(KEY_PATS);
                    JsonArray received = listElement != null && listElement.isJsonArray()
                            ? listElement.getAsJsonArray() : new JsonArray();

                    // The flag is cleared only after apply has run, so the next request always
                    // carries the cursor this reply set.
                    minecraft.execute(() -> {
                        apply(sentEpoch, sentServer, sentDimension, at, received);
                        requestInFlight = false;
                    });
                } catch (RuntimeException error1) {
                    requestInFlight = false;
                    EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, error1);
                }
                return;
            }
            requestInFlight = false;
            // A non-200 status logs its code. A transport error logs the error text, and a null
            // response logs "no response".
            if (response != null && response.statusCode() != 200) {
                EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, response.statusCode());
            } else {
                EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error == null ? "no response" : error.toString());
            }
        });
    }

    private static void apply(int sentEpoch, String sentServer, String sentDimension, long now, JsonArray pats) {
        Minecraft minecraft = Minecraft.getInstance();
        PatPatModule module = PatPatModule.INSTANCE;
        if (minecraft.player == null || minecraft.level == null || sentEpoch != epoch
                || !sentServer.equals(server) || !sentDimension.equals(dimension)) {
            // The response belongs to a session we have since left; its cursor must not replace the current one.
            return;
        }
        // The cursor only moves forward: a reply with at 0, because it was missing, or older than
        // the current cursor leaves it unchanged.
        if (now > since) {
            since = now;
        }
        // The cursor has already advanced when others' pats are hidden, so turning display back on
        // does not replay a backlog.
        if (!module.isEnabled() || !module.showsOthers()) {
            return;
        }

        // Compared against distanceToSqr, so no square root is taken; a radius of 16 gives 256.
        double squaredRadius = module.syncRadius() * module.syncRadius();
        boolean withSound = module.hearsOthers();
        for (JsonElement element : pats) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject pat = element.getAsJsonObject();
            JsonElement idElement = pat.get(KEY_ENTITY);
            if (idElement == null || !idElement.isJsonPrimitive()) {
                continue;
            }

            // Ids are resolved in the current client level. Unknown ids, non-living entities, the
            // local player and anything beyond the radius are skipped.
            Entity entity = minecraft.level.getEntity(idElement.getAsInt());
            if (!(entity instanceof LivingEntity living) || entity == minecraft.player
                    || living.distanceToSqr(minecraft.player) > squaredRadius) {
                continue;
            }

            // PatManager.pat restarts an animation that is already running on that entity.
            PatManager.getInstance().pat(living);
            JsonElement ageElement = pat.get(KEY_AGE);
            // A missing age becomes 0 and counts as fresh, and a negative age is clamped to 0. An
            // age of 5000 exceeds 4000, so that pat only animates.
            long age = ageElement != null && ageElement.isJsonPrimitive()
                    ? Math.max(0L, ageElement.getAsLong()) : NO_CURSOR;
            // Only a recent pat is played as a sound; older ones only animate.
            if (withSound && age <= SOUND_MAX_AGE_MILLIS) {
                module.playPatSound(living);
            }
        }
    }

    /**
     * Leaves epoch and requestInFlight untouched. Because server becomes null, the next good tick
     * sees a new session and raises epoch, so a reply still in flight is discarded.
     */
    private static void reset() {
        pending.clear();
        queued.clear();
        server = null;
        dimension = null;
        identity = null;
        since = NO_CURSOR;
        neighbourNear = false;
        ticks = 0;
    }

    /** Whether any other Evo client is within the given radius of the local player. */
    private static boolean hasEvoNeighbour(Minecraft minecraft, double radius) {
        // Squared radius against distanceToSqr; the loop stops at the first matching player.
        double squared = radius * radius;
        for (AbstractClientPlayer player : minecraft.level.players()) {
            if (player == minecraft.player || player.distanceToSqr(minecraft.player) > squared) {
                continue;
            }
            if (CosmeticSyncService.isEvoUser(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    private static String serverKey(Minecraft minecraft) {
        ServerData serverData = minecraft.getCurrentServer();
        // Null when the client has no ServerData, which makes tick reset the session.
        return serverData == null ? null : serverData.ip;
    }

    /** The local player's trimmed, lower-cased scoreboard name, or null when missing or invalid. */
    private static String identityOf(Minecraft minecraft) {
        String name = minecraft.player == null ? null : minecraft.player.getScoreboardName();
        if (name == null) {
            return null;
        }
        // Example: "  Name " trims to "Name" and returns "name". A blank name, or one longer than
        // 32 characters, yields null.
        name = name.trim();
        if (name.isEmpty() || name.length() > MAX_IDENTITY_LENGTH) {
            return null;
        }
        return name.toLowerCase(Locale.ROOT);
    }
}
