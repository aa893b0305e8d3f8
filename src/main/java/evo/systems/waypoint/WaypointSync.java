/*
 * Shares the open world's shared waypoints with friends and brings theirs back, over the social
 * endpoint. Every INTERVAL_TICKS client ticks, or a few ticks after markDirty, it posts the
 * "waypoints" action with the world key and up to MAX_SHAREABLE own shared pins; the reply's
 * points array holds friends' pins, each with its owner, and replaces the store's shared list on
 * the client thread. Off-world, signed out or with the Waypoints module off, the received pins are
 * dropped and nothing is sent. statusLabel reports the state for the waypoints page.
 */
package evo.systems.waypoint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.render.WaypointsModule;
import evo.systems.social.SocialService;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

public final class WaypointSync {
    private static final String ACTION = "waypoints";
    private static final String KEY_WORLD = "world";
    private static final String KEY_POINTS = "points";
    private static final String KEY_OWNER = "owner";
    private static final String REQUEST_FAILURE = "waypoint sync failed: {}";
    private static final String STATUS_FAILURE = "waypoint sync rejected with status {}";
    private static final String RESPONSE_FAILURE = "waypoint sync response parse failed";

    /** About five seconds between polls. */
    private static final int INTERVAL_TICKS = 100;
    /** A change is pushed after this many ticks, so a burst of edits goes out as one request. */
    private static final int DIRTY_DELAY_TICKS = 10;

    private static final String STATUS_OFFLINE = "Offline";
    private static final String STATUS_SYNCING = "Syncing";
    private static final String STATUS_SYNCED = "Synced";
    private static final String STATUS_FAILED = "Sync failed";

    private static volatile boolean requestInFlight;
    private static volatile String status = STATUS_OFFLINE;
    private static int ticks = INTERVAL_TICKS - DIRTY_DELAY_TICKS;

    private WaypointSync() {
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(WaypointSync::tick);
    }

    /** Local waypoints changed: push them on one of the next ticks instead of waiting a full poll. */
    public static void markDirty() {
        ticks = Math.max(ticks, INTERVAL_TICKS - DIRTY_DELAY_TICKS);
    }

    public static String statusLabel() {
        return status;
    }

    private static void tick(Minecraft mc) {
        WaypointStore store = WaypointStore.getInstance();
        if (mc.player == null || mc.level == null || store.worldKey() == null
                || !WaypointsModule.INSTANCE.isEnabled()) {
            store.clearShared();
            status = STATUS_OFFLINE;
            return;
        }
        if (requestInFlight || ++ticks < INTERVAL_TICKS) {
            return;
        }
        ticks = 0;
        JsonObject body = SocialService.actionBody(ACTION);
        if (body == null) {
            store.clearShared();
            status = STATUS_OFFLINE;
            return;
        }
        String world = store.worldKey();
        body.addProperty(KEY_WORLD, world);
        JsonArray points = new JsonArray();
        for (Waypoint waypoint : store.shareable()) {
            points.add(waypoint.save());
        }
        body.add(KEY_POINTS, points);
        requestInFlight = true;
        status = STATUS_SYNCING;
        SocialService.post(body).whenComplete((response, error) -> {
            requestInFlight = false;
            if (error != null || response == null) {
                status = STATUS_FAILED;
                EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, error == null ? "no response" : error.toString());
                return;
            }
            if (response.statusCode() != 200) {
                status = STATUS_FAILED;
                EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, response.statusCode());
                return;
            }
            try {
                List<Waypoint> received = parse(JsonParser.parseString(response.body()).getAsJsonObject());
                mc.execute(() -> {
                    // A reply for a world that was left meanwhile is dropped.
                    if (world.equals(store.worldKey())) {
                        store.replaceShared(received);
                    }
                });
                status = STATUS_SYNCED;
            } catch (Exception e) {
                status = STATUS_FAILED;
                EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, e);
            }
        });
    }

    /** Friends' pins from a reply; records without an owner or a valid waypoint are skipped. */
    static List<Waypoint> parse(JsonObject reply) {
        List<Waypoint> out = new ArrayList<>();
        JsonElement points = reply.get(KEY_POINTS);
        if (points == null || !points.isJsonArray()) {
            return out;
        }
        for (JsonElement element : points.getAsJsonArray()) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has(KEY_OWNER)) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            Waypoint waypoint = Waypoint.load(object);
            String owner = object.get(KEY_OWNER).getAsString();
            if (waypoint != null && !owner.isEmpty()) {
                out.add(waypoint.withOwner(owner).withShared(true));
            }
        }
        return out;
    }
}
