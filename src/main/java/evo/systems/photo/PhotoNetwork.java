/*
 * Keeps this client's camera stations, stamped photo faces, held gear and shared pictures in step
 * with a remote service by posting one JSON request at a time from the end-of-tick hook. The
 * public methods only queue work. tick decides when a request is due. send drains at most one
 * batch of each kind for the current dimension and posts it. apply writes the reply into
 * TripodStore, PhotoFrameStore and RemoteGearTracker on the client thread. The since cursor,
 * epoch, server and dimension fields are shared by tick, send and apply. A change of server,
 * dimension or visibility setting zeroes since and bumps epoch, so replies already on their way
 * are dropped. Photo encoding and decoding run on PhotoFiles tasks, which is why the upload queue
 * is locked and the photo id sets are concurrent.
 */
package evo.systems.photo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.auth.AuthService;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.cosmetic.CosmeticSyncService;
import evo.systems.replay.JpegCodec;
import evo.systems.social.SocialService;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

/**
 * Polls the evo photo-camera endpoint. One request carries queued tripod and frame changes,
 * the held gear, at most one shared photo upload and a few photo wants; the reply carries the
 * tripod, frame and gear state of others plus any requested photos.
 *
 * Store updates from a reply are applied on the client thread; photo encoding and decoding run
 * through {@link PhotoFiles}. Near another evo user it polls every {@link #FAST_INTERVAL_TICKS}
 * ticks, otherwise every {@link #IDLE_INTERVAL_TICKS}. A failed request requeues its payload.
 */
public final class PhotoNetwork {

    /**
     * Action name passed to SocialService.actionBody to build the request envelope. The uuid field
     * added later carries the lowercased player name from identityOf.
     */
    private static final String ACTION_PHOTO = "photo";

    /**
     * Request field names. KEY_TRIPODS and KEY_FRAMES are also read back from the reply, where
     * they hold other users' entries.
     */
    private static final String KEY_UUID = "uuid";
    private static final String KEY_SERVER = "server";
    private static final String KEY_DIMENSION = "dim";
    private static final String KEY_SINCE = "since";
    private static final String KEY_TRIPODS = "tripods";
    private static final String KEY_ERASE = "erase";
    private static final String KEY_FRAMES = "frames";
    private static final String KEY_ERASE_FRAMES = "eraseFrames";
    private static final String KEY_GONE_FRAMES = "goneFrames";
    private static final String KEY_FACE = "f";
    private static final String KEY_ROLL = "r";
    private static final String KEY_SIZE = "s";
    private static final String KEY_HOLD = "hold";
    private static final String KEY_HOLDS = "holds";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_WANT = "want";

    /**
     * Fields read only from the reply: the new since cursor, whether the reply is a full snapshot,
     * and the station keys removed since the last cursor.
     */
    private static final String KEY_AT = "at";
    private static final String KEY_FULL = "full";
    private static final String KEY_GONE = "gone";

    /**
     * Short field names shared by tripods, frames, holds and photos. KEY_X, KEY_Y and KEY_Z hold
     * the block coordinates of the anchor.
     */
    private static final String KEY_KEY = "k";
    private static final String KEY_X = "bx";
    private static final String KEY_Y = "by";
    private static final String KEY_Z = "bz";
    private static final String KEY_YAW = "ry";
    private static final String KEY_PITCH = "rp";
    private static final String KEY_TTL = "ttl";
    private static final String KEY_OWNER = "u";
    private static final String KEY_GEAR = "g";
    private static final String KEY_PHOTO_ID = "p";
    private static final String KEY_ID = "id";
    private static final String KEY_DATA = "d";

    /**
     * Log templates whose {} is filled by the one extra argument given to EvoLog.warn.
     * ENCODE_FAILURE serves both upload encoding and download decoding.
     */
    private static final String PUSH_FAILURE = "camera sync failed: {}";
    private static final String STATUS_FAILURE = "camera sync rejected with status {}";
    private static final String RESPONSE_FAILURE = "camera sync response parse failed";
    private static final String ENCODE_FAILURE = "camera photo encode failed for {}";
    private static final String NO_RESPONSE = "no response";

    /** Poll interval next to another evo user. */
    private static final int FAST_INTERVAL_TICKS = 10;
    /** Poll interval otherwise. */
    private static final int IDLE_INTERVAL_TICKS = 100;
    /** How often player lists are checked for other evo users. */
    private static final int NEIGHBOUR_SCAN_TICKS = 20;
    public static final int MAX_ACTIVE_PER_USER = 12;
    /** Most entries of one kind sent per request. */
    private static final int MAX_BATCH = 8;
    /** Queue size beyond which the oldest entry is dropped. */
    private static final int MAX_QUEUE = 64;
    /**
     * At most this many wanted photo ids go into one request. The rest wait in wantedPhotos for
     * later requests.
     */
    private static final int MAX_WANT = 4;
    /**
     * A since of zero marks the next request as a bootstrap, which is the only case in which a
     * reply's full flag is honoured.
     */
    private static final long SNAPSHOT_CURSOR = 0L;
    /** Longest side of a shared photo. */
    private static final int SHARE_MAX_SIDE = 256;
    /**
     * JPEG quality handed to JpegCodec for shared photos.
     */
    private static final float SHARE_QUALITY = 0.62f;
    /**
     * Joins dimension and key in the erasure sets, so drains can select the current dimension by
     * prefix. For example, dimension minecraft:overworld and key K give minecraft:overworld|K.
     */
    private static final char QUEUE_SEPARATOR = '|';

    /**
     * Outgoing queues. The tripod and frame deques and the two erasure sets are plain collections
     * used by tick and send. pendingUploads is filled by PhotoFiles tasks, so it is always locked
     * on itself.
     */
    private static final ArrayDeque<Tripod> pendingTripods = new ArrayDeque<>();
    private static final Set<String> pendingErasures = new LinkedHashSet<>();
    private static final ArrayDeque<PhotoFrame> pendingFrames = new ArrayDeque<>();
    private static final Set<String> pendingFrameErasures = new LinkedHashSet<>();
    /**
     * Ids already queued or being encoded for upload, so each picture is shared once. Ids leave
     * this set only when reading or encoding fails.
     */
    private static final Set<String> uploadedPhotos = ConcurrentHashMap.newKeySet();
    /**
     * Photo ids to ask the service for. requestPhoto fills it, and it is emptied when a reply is
     * parsed or a photo arrives.
     */
    private static final Set<String> wantedPhotos = ConcurrentHashMap.newKeySet();
    private static final ArrayDeque<JsonObject> pendingUploads = new ArrayDeque<>();

    /**
     * Set before a post. It is cleared on failure, on a parse error, or on the client thread after
     * apply. So at most one request is outstanding, and each reply is applied before the next
     * send.
     */
    private static volatile boolean requestInFlight;
    /**
     * Lowercased player name, recomputed every tick. A null value stops all sending.
     */
    private static String identity;
    /**
     * Server address and dimension id that the store state belongs to. After reset both are null,
     * which keeps server, dimension and since out of the request.
     */
    private static String server;
    private static String dimension;
    /** Last showsOthers setting a snapshot was requested for. */
    private static boolean showedOthers = true;
    /**
     * Cursor taken from the at field of the last applied reply. Zero asks for a snapshot.
     */
    private static long since;
    /**
     * Bumped by every requestSnapshot. send captures the value, and apply ignores a reply whose
     * captured epoch no longer matches.
     */
    private static int epoch;
    /**
     * ticks counts toward the next poll, scanTicks toward the next neighbour scan, and blobTicks
     * toward the next photo-only request while syncing is inactive.
     */
    private static int ticks;
    private static int scanTicks;
    private static int blobTicks;
    private static boolean neighbourNear;

    private PhotoNetwork() {
    }

    public static void initialize() {
        // Registering a second time would run tick twice per client tick and double the polling
        // rate.
        ClientTickEvents.END_CLIENT_TICK.register(PhotoNetwork::tick);
    }

    /** Queue a tripod for upload. A newer one at the same station replaces an older one. */
    public static void publishTripod(Tripod tripod) {
        if (tripod == null) return;
        // The oldest entry is dropped before the duplicate check. So with 64 queued, one old entry
        // goes even when the new tripod only replaces an existing one. The queue then holds 63 or
        // fewer before the add.
        while (pendingTripods.size() >= MAX_QUEUE) {
            pendingTripods.pollFirst();
        }
        // The same key in the same dimension counts as the same station, and the new entry goes to
        // the back of the queue.
        pendingTripods.removeIf(queued -> queued.key().equals(tripod.key())
                && queued.dimension().equals(tripod.dimension()));
        pendingTripods.addLast(tripod);
    }

    /** Queue the removal of a camera station this user owns. */
    public static void eraseTripod(Tripod tripod) {
        if (tripod == null) return;
        // LinkedHashSet iterates in insertion order, so the entry removed first is the oldest
        // erasure. Adding a value that is already present leaves it at its original position.
        while (pendingErasures.size() >= MAX_QUEUE) {
            Iterator<String> iterator = pendingErasures.iterator();
            iterator.next();
            iterator.remove();
        }
        pendingErasures.add(tripod.dimension() + QUEUE_SEPARATOR + tripod.key());
    }

    /** Share a held photo. */
    public static void publishPhoto(PhotoMeta meta) {
        if (meta != null) publishPhotoById(meta.id());
    }

    /** Share a stored picture by id, as a downscaled JPEG queued for the next request. */
    public static void publishPhotoById(String id) {
        // Set.add returns false for an id already marked, so repeated shares of the same picture
        // are skipped without reading the library.
        if (id == null || !uploadedPhotos.add(id)) return;
        // Reading, scaling and encoding run on a PhotoFiles task. This method returns at once, and
        // the upload reaches pendingUploads some time later.
        PhotoFiles.submit(() -> {
            byte[] file = PhotoLibrary.getInstance().readEncoded(id);
            if (file == null) {
                // Clearing the mark lets a later call try again once the library has the file.
                uploadedPhotos.remove(id);
                return;
            }
            try {
                // The image is scaled so its longest side is at most SHARE_MAX_SIDE, then encoded
                // as JPEG and carried as Base64 text inside the request JSON.
                PhotoImage shared = PhotoImage.decode(file).scaledTo(SHARE_MAX_SIDE);
                byte[] jpeg;
                // try-with-resources closes the codec even when encode throws.
                try (JpegCodec codec = new JpegCodec(SHARE_QUALITY)) {
                    jpeg = codec.encode(shared.toRgba(), shared.width(), shared.height());
                }
                JsonObject upload = new JsonObject();
                upload.addProperty(KEY_ID, id);
                upload.addProperty(KEY_DATA, Base64.getEncoder().encodeToString(jpeg));
                // Holds at most MAX_BATCH encoded uploads, and when full the oldest is dropped.
                // The dropped upload's id stays in uploadedPhotos, so a later publish of that id
                // is skipped.
                synchronized (pendingUploads) {
                    while (pendingUploads.size() >= MAX_BATCH) pendingUploads.pollFirst();
                    pendingUploads.addLast(upload);
                }
            } catch (IOException | RuntimeException e) {
                // The id is unmarked so the share can be tried again.
                uploadedPhotos.remove(id);
                EvoLog.warn(LogCategory.SOCIAL, ENCODE_FAILURE, id, e);
            }
        });
    }

    /** Queue a stamped face for upload. */
    public static void publishFrame(PhotoFrame frame) {
        if (frame == null) return;
        // Same eviction and replacement rules as publishTripod, matched on frame key and
        // dimension.
        while (pendingFrames.size() >= MAX_QUEUE) {
            pendingFrames.pollFirst();
        }
        pendingFrames.removeIf(queued -> queued.key().equals(frame.key())
                && queued.dimension().equals(frame.dimension()));
        pendingFrames.addLast(frame);
    }

    /** Queue the removal of a stamped face this user owns. */
    public static void eraseFrame(PhotoFrame frame) {
        if (frame == null) return;
        // Same oldest-first eviction as eraseTripod.
        while (pendingFrameErasures.size() >= MAX_QUEUE) {
            Iterator<String> iterator = pendingFrameErasures.iterator();
            iterator.next();
            iterator.remove();
        }
        pendingFrameErasures.add(frame.dimension() + QUEUE_SEPARATOR + frame.key());
    }

    private static void tick(Minecraft client) {
        // Recomputed every tick, so a change of player name or login takes effect on the next
        // tick.
        identity = identityOf(client);
        CameraModule camera = CameraModule.INSTANCE;
        // Connected means a player and a level both exist. dim and worldKey are only read when
        // connected.
        boolean connected = client.player != null && client.level != null;
        String dim = connected ? client.level.dimension().identifier().toString() : null;
        String worldKey = connected ? serverKey(client) : null;
        // Syncing needs the camera module enabled with sync on, a server address and a usable
        // identity. serverKey returns null when there is no current ServerData.
        boolean active = connected && camera.isEnabled() && camera.syncs() && worldKey != null && identity != null;
        if (!active) {
            // Drop queued world changes and the known server state.
            pendingTripods.clear();
            pendingErasures.clear();
            pendingFrames.clear();
            pendingFrameErasures.clear();
            // reset runs on every inactive tick, leaving server and dimension null. The next
            // active tick therefore sees a new server and asks for a snapshot.
            reset();
            // Photo uploads and wants still go out, at the fast interval.
            if (identity == null || requestInFlight || !hasBlobWork()) return;
            // blobTicks counts only ticks that have blob work and no request out. While work
            // waits, a request goes out every 10 such ticks, carrying no server, dimension or
            // since.
            if (++blobTicks < FAST_INTERVAL_TICKS) return;
            blobTicks = 0;
            send(client);
            return;
        }
        // A new server address drops queued world changes, because entries are not tagged by
        // server and would otherwise be sent to the new one. It also forces a snapshot.
        if (!worldKey.equals(server)) {
            pendingTripods.clear();
            pendingErasures.clear();
            pendingFrames.clear();
            pendingFrameErasures.clear();
            server = worldKey;
            requestSnapshot();
        }
        // A dimension change keeps the queues, because each entry carries its dimension and drains
        // pick only entries for the current one.
        if (!dim.equals(dimension)) {
            dimension = dim;
            requestSnapshot();
        }
        // Toggling showsOthers also zeroes since, so the next request bootstraps.
        if (camera.showsOthers() != showedOthers) {
            showedOthers = camera.showsOthers();
            requestSnapshot();
        }
        // Scans every NEIGHBOUR_SCAN_TICKS (20) ticks. The result picks the poll interval until
        // the next scan.
        if (++scanTicks >= NEIGHBOUR_SCAN_TICKS) {
            scanTicks = 0;
            neighbourNear = hasEvoNeighbour(client);
        }
        // ticks keeps counting while a request is out, so a slow reply does not push the next poll
        // back further.
        ticks++;
        if (requestInFlight) return;
        // Pending work is sent on the first tick with no request out. Otherwise the wait is 10
        // ticks with an evo user present or 100 without one. requestSnapshot sets ticks to 100, so
        // a snapshot goes out on the next free tick.
        if (!hasPending() && ticks < (neighbourNear ? FAST_INTERVAL_TICKS : IDLE_INTERVAL_TICKS)) return;
        ticks = 0;
        send(client);
    }

    /** Ask for a shared picture. Misses become wants in the next request. */
    public static void requestPhoto(String id) {
        if (id == null) return;
        // Only ids without a loaded texture are wanted, and the set keeps each id once however
        // often it is asked for.
        if (PhotoLibrary.getInstance().texture(id) == null) wantedPhotos.add(id);
    }

    /**
     * wantedPhotos is a concurrent set and is read without locking. pendingUploads needs its lock
     * because PhotoFiles tasks add to it.
     */
    private static boolean hasBlobWork() {
        synchronized (pendingUploads) {
            if (!pendingUploads.isEmpty()) return true;
        }
        return !wantedPhotos.isEmpty();
    }

    /**
     * Any queued item counts toward sending on the next free tick, whatever its dimension.
     */
    private static boolean hasPending() {
        if (hasBlobWork()) return true;
        return !pendingTripods.isEmpty()
                || !pendingErasures.isEmpty()
                || !pendingFrames.isEmpty()
                || !pendingFrameErasures.isEmpty();
    }

    /**
     * Zeroing since marks the next request as a bootstrap. Setting ticks to IDLE_INTERVAL_TICKS
     * makes tick send at once. The epoch bump makes apply drop any reply already on its way.
     */
    private static void requestSnapshot() {
        since = SNAPSHOT_CURSOR;
        ticks = IDLE_INTERVAL_TICKS;
        epoch++;
    }

    /**
     * Clears the remote gear view as well as the queues. The tripod and frame stores are not
     * touched here; only a full reply removes other users' entries.
     */
    private static void reset() {
        pendingTripods.clear();
        pendingErasures.clear();
        pendingFrames.clear();
        pendingFrameErasures.clear();
        RemoteGearTracker.clear();
        server = null;
        dimension = null;
        requestSnapshot();
    }

    private static void send(Minecraft client) {
        // When actionBody gives null, nothing is drained or sent, and requestInFlight stays false.
        JsonObject request = SocialService.actionBody(ACTION_PHOTO);
        if (request == null) return;
        request.addProperty(KEY_UUID, identity);
        // Server, dimension and cursor are always sent together. A request without them still
        // carries uploads, wants and held gear.
        if (server != null && dimension != null) {
            request.addProperty(KEY_SERVER, server);
            request.addProperty(KEY_DIMENSION, dimension);
            request.addProperty(KEY_SINCE, since);
        }

        // Each drain removes up to MAX_BATCH entries for the current dimension. The lists are kept
        // so a failed post can put them back.
        List<Tripod> sentTripods = drainTripods();
        if (!sentTripods.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Tripod tripod : sentTripods) array.add(toJson(tripod));
            request.add(KEY_TRIPODS, array);
        }

        List<String> sentErasures = drainErasures();
        if (!sentErasures.isEmpty()) {
            JsonArray array = new JsonArray();
            for (String id : sentErasures) array.add(id);
            request.add(KEY_ERASE, array);
        }

        // Omitted when nothing is held.
        PhotoGearState gear = PhotoGearState.getInstance();
        PhotoGear held = gear.heldGear();
        if (held != PhotoGear.NONE) {
            JsonObject hold = new JsonObject();
            hold.addProperty(KEY_GEAR, held.name());
            // A photo id is attached only for PHOTO gear that has a known id.
            if (held == PhotoGear.PHOTO && gear.photoId() != null) {
                hold.addProperty(KEY_PHOTO_ID, gear.photoId());
            }
            request.add(KEY_HOLD, hold);
        }

        List<PhotoFrame> sentFrames = drainFrames();
        if (!sentFrames.isEmpty()) {
            JsonArray array = new JsonArray();
            for (PhotoFrame frame : sentFrames) array.add(toJson(frame));
            request.add(KEY_FRAMES, array);
        }

        List<String> sentFrameErasures = drainFrameErasures();
        if (!sentFrameErasures.isEmpty()) {
            JsonArray array = new JsonArray();
            for (String key : sentFrameErasures) array.add(key);
            request.add(KEY_ERASE_FRAMES, array);
        }

        // Only one upload goes in each request, so three encoded uploads need three requests.
        JsonObject upload;
        synchronized (pendingUploads) {
            upload = pendingUploads.pollFirst();
        }
        if (upload != null) request.add(KEY_PHOTO, upload);

        // wanted records the ids actually sent, so only those are cleared after a good reply. For
        // example, six wanted ids send the first four in set order and leave two.
        List<String> wanted = new ArrayList<>();
        if (!wantedPhotos.isEmpty()) {
            JsonArray array = new JsonArray();
            for (String id : wantedPhotos) {
                if (array.size() >= MAX_WANT) break;
                array.add(id);
                wanted.add(id);
            }
            request.add(KEY_WANT, array);
        }

        // Captured before the post. apply compares epoch, server and dimension against these
        // copies, and bootstrap decides whether a full reply may clear the stores.
        boolean bootstrap = since == SNAPSHOT_CURSOR;
        int requestEpoch = epoch;
        String requestDimension = dimension;
        String requestServer = server;
        requestInFlight = true;
        SocialService.post(request).whenComplete((result, error) -> {
            // A transport error, a missing result or any status other than 200 counts as failure.
            // Drained entries and the upload are put back, with erasures filed under the dimension
            // they were sent for. The plain queues are put back on the client thread, which owns
            // them.
            if (error != null || result == null || result.statusCode() != 200) {
                requestInFlight = false;
                client.execute(() -> requeue(sentTripods, sentErasures, sentFrames,
                        sentFrameErasures, requestDimension));
                if (upload != null) {
                    synchronized (pendingUploads) {
                        // addFirst returns the upload to the front, so it goes out in the next
                        // request.
                        pendingUploads.addFirst(upload);
                    }
                }
                // A result with a status other than 200 logs that status. Otherwise the error
                // text, or NO_RESPONSE, is logged.
                if (result != null && result.statusCode() != 200) {
                    EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, result.statusCode());
                } else {
                    EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error == null ? NO_RESPONSE : error.toString());
                }
                return;
            }
            try {
                // Runs on the completion thread. A body that is not a JSON object, or a field of
                // the wrong type, throws and lands in the catch below.
                JsonObject response = JsonParser.parseString(result.body()).getAsJsonObject();
                // Missing or non-primitive fields give 0, false or an empty array, so a reply may
                // leave out any part.
                long at = longOf(response.get(KEY_AT));
                boolean full = bootstrap && booleanOf(response.get(KEY_FULL));
                JsonArray snapshotTripods = arrayOf(response.get(KEY_TRIPODS));
                JsonArray snapshotGone = arrayOf(response.get(KEY_GONE));
                JsonArray snapshotHolds = arrayOf(response.get(KEY_HOLDS));
                JsonArray snapshotPhotos = arrayOf(response.get(KEY_PHOTOS));
                JsonArray snapshotFrames = arrayOf(response.get(KEY_FRAMES));
                JsonArray snapshotGoneFrames = arrayOf(response.get(KEY_GONE_FRAMES));
                // Sent wants are cleared whether or not the reply carried them. A later
                // requestPhoto adds an id back while its texture is still missing.
                wantedPhotos.removeAll(wanted);
                // Store updates run on the client thread. requestInFlight is cleared after apply,
                // so the next send sees the new since, and also when apply throws on a bad entry,
                // so syncing goes on.
                client.execute(() -> {
                    try {
                        apply(requestEpoch, requestServer, requestDimension, full, at,
                                snapshotTripods, snapshotGone, snapshotHolds,
                                snapshotFrames, snapshotGoneFrames);
                    } finally {
                        requestInFlight = false;
                    }
                });
                // Photos are decoded even when apply later drops the store updates as stale.
                acceptPhotos(snapshotPhotos);
            } catch (RuntimeException e) {
                requestInFlight = false;
                EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, e);
            }
        });
    }

    private static void apply(int requestEpoch, String requestServer, String requestDimension,
                             boolean full, long at, JsonArray snapshotTripods,
                             JsonArray snapshotGone, JsonArray snapshotHolds, JsonArray snapshotFrames,
                             JsonArray snapshotGoneFrames) {
        // A request sent while inactive has no server or dimension, so its reply changes no store.
        if (requestDimension == null || requestServer == null) return;
        // A reply from an earlier epoch, server or dimension is stale.
        if (requestEpoch != epoch
                || !requestDimension.equals(dimension)
                || !requestServer.equals(server)) return;

        TripodStore store = TripodStore.getInstance();
        if (full) {
            // A full snapshot replaces every station not owned by this user.
            List<Tripod> known = new ArrayList<>(store.inDimension(requestDimension));
            for (Tripod tripod : known) {
                if (!tripod.owner().equals(identity)) store.remove(requestDimension, tripod.key());
            }
        }
        for (JsonElement element : snapshotTripods) {
            if (!element.isJsonObject()) continue;
            Tripod tripod = fromJson(element.getAsJsonObject(), requestDimension);
            // Entries owned by identity are skipped here and below, so replies never overwrite or
            // remove this user's own stations and frames.
            if (tripod != null && !tripod.owner().equals(identity)) store.accept(tripod);
        }
        // gone lists keys removed since the cursor. A key that is unknown, or held by this user,
        // is ignored.
        for (JsonElement element : snapshotGone) {
            if (!element.isJsonPrimitive()) continue;
            Tripod held = store.byKey(requestDimension, element.getAsString());
            if (held != null && !held.owner().equals(identity)) {
                store.remove(requestDimension, element.getAsString());
            }
        }

        PhotoFrameStore frameStore = PhotoFrameStore.getInstance();
        if (full) {
            List<PhotoFrame> knownFrames = new ArrayList<>(frameStore.inDimension(requestDimension));
            for (PhotoFrame frame : knownFrames) {
                if (!frame.owner().equals(identity)) {
                    frameStore.remove(requestDimension, frame.key());
                }
            }
        }
        for (JsonElement element : snapshotFrames) {
            if (!element.isJsonObject()) continue;
            PhotoFrame stamped = frameFromJson(element.getAsJsonObject(), requestDimension);
            if (stamped == null || stamped.owner().equals(identity)) continue;
            frameStore.accept(stamped);
            // Each accepted frame asks for its picture. requestPhoto does nothing when the texture
            // is already loaded.
            requestPhoto(stamped.photoId());
        }
        for (JsonElement element : snapshotGoneFrames) {
            if (!element.isJsonPrimitive()) continue;
            PhotoFrame held = frameStore.byKey(requestDimension, element.getAsString());
            if (held != null && !held.owner().equals(identity)) {
                frameStore.remove(requestDimension, element.getAsString());
            }
        }

        // Held gear arrives as a full list, so the tracker is replaced wholesale.
        RemoteGearTracker.clear();
        for (JsonElement element : snapshotHolds) {
            if (!element.isJsonObject()) continue;
            JsonObject hold = element.getAsJsonObject();
            String owner = hold.has(KEY_OWNER) ? hold.get(KEY_OWNER).getAsString() : null;
            PhotoGear gear = gearOf(hold.has(KEY_GEAR) ? hold.get(KEY_GEAR).getAsString() : null);
            String photo = hold.has(KEY_PHOTO_ID) ? hold.get(KEY_PHOTO_ID).getAsString() : null;
            RemoteGearTracker.accept(owner, gear, photo);
            // requestPhoto ignores a null id, so holds without a photo add no want.
            requestPhoto(photo);
        }

        // The cursor moves only for a reply that passed the stale check. A dropped reply leaves
        // since as it was, so the next request asks again from there.
        since = at;
    }

    private static void acceptPhotos(JsonArray snapshotPhotos) {
        for (JsonElement element : snapshotPhotos) {
            if (!element.isJsonObject()) continue;
            JsonObject photo = element.getAsJsonObject();
            // Entries need both id and data. The id leaves wantedPhotos before decoding, so a
            // decode failure does not lead to another request on its own.
            if (!photo.has(KEY_ID) || !photo.has(KEY_DATA)) continue;
            String id = photo.get(KEY_ID).getAsString();
            String data = photo.get(KEY_DATA).getAsString();
            wantedPhotos.remove(id);
            // Base64 and image decoding run on a PhotoFiles task. A bad payload is logged with
            // ENCODE_FAILURE and dropped.
            PhotoFiles.submit(() -> {
                try {
                    PhotoImage image = PhotoImage.decode(Base64.getDecoder().decode(data));
                    PhotoLibrary.getInstance().acceptRemote(id, image);
                } catch (IOException | RuntimeException e) {
                    EvoLog.warn(LogCategory.SOCIAL, ENCODE_FAILURE, id, e);
                }
            });
        }
    }

    /**
     * Walks the queue in order and takes up to MAX_BATCH frames of the current dimension. Frames
     * for other dimensions stay in place until that dimension is current again.
     */
    private static List<PhotoFrame> drainFrames() {
        List<PhotoFrame> batch = new ArrayList<>();
        Iterator<PhotoFrame> iterator = pendingFrames.iterator();
        while (iterator.hasNext() && batch.size() < MAX_BATCH) {
            PhotoFrame frame = iterator.next();
            if (!frame.dimension().equals(dimension)) continue;
            iterator.remove();
            batch.add(frame);
        }
        return batch;
    }

    private static List<String> drainFrameErasures() {
        List<String> batch = new ArrayList<>();
        // prefix is the dimension plus separator, and the returned keys have it stripped, so
        // minecraft:overworld|K yields K.
        String prefix = dimension + QUEUE_SEPARATOR;
        Iterator<String> iterator = pendingFrameErasures.iterator();
        while (iterator.hasNext() && batch.size() < MAX_BATCH) {
            String queued = iterator.next();
            if (!queued.startsWith(prefix)) continue;
            iterator.remove();
            batch.add(queued.substring(prefix.length()));
        }
        return batch;
    }

    /**
     * Mirrors toJson(Tripod), with face name, roll, size and photo id in place of yaw and pitch.
     * The owner is not sent.
     */
    private static JsonObject toJson(PhotoFrame frame) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_KEY, frame.key());
        json.addProperty(KEY_X, frame.anchor().getX());
        json.addProperty(KEY_Y, frame.anchor().getY());
        json.addProperty(KEY_Z, frame.anchor().getZ());
        json.addProperty(KEY_FACE, frame.face().getName());
        json.addProperty(KEY_ROLL, frame.roll());
        json.addProperty(KEY_SIZE, frame.size());
        json.addProperty(KEY_PHOTO_ID, frame.photoId());
        // Remaining lifetime in milliseconds, clamped at zero for frames that have already
        // expired.
        json.addProperty(KEY_TTL, Math.max(0L, frame.expiresAt() - System.currentTimeMillis()));
        return json;
    }

    private static PhotoFrame frameFromJson(JsonObject json, String dim) {
        // Requires all three coordinates, a face and a photo id. An unknown face name makes
        // Direction.byName return null, and the frame is skipped.
        if (!json.has(KEY_X) || !json.has(KEY_Y) || !json.has(KEY_Z) || !json.has(KEY_FACE)
                || !json.has(KEY_PHOTO_ID)) return null;
        Direction face = Direction.byName(json.get(KEY_FACE).getAsString());
        if (face == null) return null;
        BlockPos anchor = new BlockPos(json.get(KEY_X).getAsInt(), json.get(KEY_Y).getAsInt(),
                json.get(KEY_Z).getAsInt());
        long now = System.currentTimeMillis();
        long ttl = json.has(KEY_TTL) ? json.get(KEY_TTL).getAsLong() : 0L;
        // The key is rebuilt from anchor and face instead of read from k. A ttl of 5000 gives an
        // expiry five seconds after now, while a missing or zero ttl gives expiry 0. Missing roll,
        // size and owner default to 0, 0.9 and an empty string.
        return new PhotoFrame(PhotoFrame.faceKey(anchor, face), dim, anchor, face,
                json.has(KEY_ROLL) ? json.get(KEY_ROLL).getAsFloat() : 0f,
                json.has(KEY_SIZE) ? json.get(KEY_SIZE).getAsFloat() : 0.9f,
                json.get(KEY_PHOTO_ID).getAsString(),
                json.has(KEY_OWNER) ? json.get(KEY_OWNER).getAsString() : "",
                now, ttl > 0L ? now + ttl : 0L);
    }

    /**
     * Same in-order, current-dimension selection as drainFrames.
     */
    private static List<Tripod> drainTripods() {
        List<Tripod> batch = new ArrayList<>();
        Iterator<Tripod> iterator = pendingTripods.iterator();
        while (iterator.hasNext() && batch.size() < MAX_BATCH) {
            Tripod tripod = iterator.next();
            if (!tripod.dimension().equals(dimension)) continue;
            iterator.remove();
            batch.add(tripod);
        }
        return batch;
    }

    /**
     * Same prefix selection and stripping as drainFrameErasures.
     */
    private static List<String> drainErasures() {
        List<String> batch = new ArrayList<>();
        String prefix = dimension + QUEUE_SEPARATOR;
        Iterator<String> iterator = pendingErasures.iterator();
        while (iterator.hasNext() && batch.size() < MAX_BATCH) {
            String queued = iterator.next();
            if (!queued.startsWith(prefix)) continue;
            iterator.remove();
            batch.add(queued.substring(prefix.length()));
        }
        return batch;
    }

    /**
     * Puts failed entries back at the end of the queues, behind anything queued while the request
     * was out. Erasure keys get back the dimension prefix of the request, and the sets ignore keys
     * already queued again.
     */
    private static void requeue(List<Tripod> tripods, List<String> erasures,
                                List<PhotoFrame> frames, List<String> frameErasures,
                                String dim) {
        for (Tripod tripod : tripods) pendingTripods.addLast(tripod);
        for (String key : erasures) pendingErasures.add(dim + QUEUE_SEPARATOR + key);
        for (PhotoFrame frame : frames) pendingFrames.addLast(frame);
        for (String key : frameErasures) pendingFrameErasures.add(dim + QUEUE_SEPARATOR + key);
    }

    private static JsonObject toJson(Tripod tripod) {
        JsonObject json = new JsonObject();
        json.addProperty(KEY_KEY, tripod.key());
        json.addProperty(KEY_X, tripod.anchor().getX());
        json.addProperty(KEY_Y, tripod.anchor().getY());
        json.addProperty(KEY_Z, tripod.anchor().getZ());
        json.addProperty(KEY_YAW, tripod.yaw());
        json.addProperty(KEY_PITCH, tripod.pitch());
        // Sent as remaining time rather than an absolute timestamp.
        json.addProperty(KEY_TTL, Math.max(0L, tripod.expiresAt() - System.currentTimeMillis()));
        return json;
    }

    /**
     * Needs all three coordinates, and the station key is derived from the anchor. Missing yaw,
     * pitch and owner default to 0, 0 and an empty string.
     */
    private static Tripod fromJson(JsonObject json, String dim) {
        if (!json.has(KEY_X) || !json.has(KEY_Y) || !json.has(KEY_Z)) return null;
        BlockPos anchor = new BlockPos(json.get(KEY_X).getAsInt(), json.get(KEY_Y).getAsInt(),
                json.get(KEY_Z).getAsInt());
        long now = System.currentTimeMillis();
        long ttl = json.has(KEY_TTL) ? json.get(KEY_TTL).getAsLong() : 0L;
        return new Tripod(Tripod.stationKey(anchor), dim, anchor,
                json.has(KEY_YAW) ? json.get(KEY_YAW).getAsFloat() : 0f,
                json.has(KEY_PITCH) ? json.get(KEY_PITCH).getAsFloat() : 0f,
                json.has(KEY_OWNER) ? json.get(KEY_OWNER).getAsString() : "",
                now, ttl > 0L ? now + ttl : 0L);
    }

    /**
     * Matches on the exact enum name. A null or unknown name becomes NONE.
     */
    private static PhotoGear gearOf(String name) {
        if (name == null) return PhotoGear.NONE;
        for (PhotoGear gear : PhotoGear.values()) {
            if (gear.name().equals(name)) return gear;
        }
        return PhotoGear.NONE;
    }

    /**
     * Gson's getAsLong throws on a non-numeric primitive, and send catches that as a parse
     * failure.
     */
    private static long longOf(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsLong() : 0L;
    }

    private static boolean booleanOf(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * Returns a fresh empty array for a missing field, so callers can always loop over the result.
     */
    private static JsonArray arrayOf(JsonElement element) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Checks every other player in the loaded level, with no distance limit. One evo user anywhere
     * in the list switches polling to the fast interval.
     */
    private static boolean hasEvoNeighbour(Minecraft client) {
        if (client.level == null || client.player == null) return false;
        for (Player player : client.level.players()) {
            if (player != client.player && CosmeticSyncService.isEvoUser(player.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ServerData address serves as the world key. It is null when there is no current server
     * data, which keeps syncing inactive.
     */
    private static String serverKey(Minecraft client) {
        ServerData data = client.getCurrentServer();
        return data == null ? null : data.ip;
    }

    /**
     * Prefers the in-game scoreboard name and falls back to the signed-in AuthService user when
     * there is no player. Names are trimmed and lowercased, so " Name " becomes "name", and a
     * blank name gives null.
     */
    private static String identityOf(Minecraft client) {
        String name = client.player == null ? null : client.player.getScoreboardName();
        if (name == null && AuthService.isAuthorized() && AuthService.user() != null) {
            name = AuthService.user().username();
        }
        if (name == null) return null;
        name = name.trim();
        return name.isEmpty() ? null : name.toLowerCase(Locale.ROOT);
    }
}
