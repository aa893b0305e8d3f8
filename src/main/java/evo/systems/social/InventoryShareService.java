/*
 * Shares the local player's inventory with a social backend and fetches the shared inventories of
 * other players for display. On every client tick, pushSnapshot encodes the inventory, health and
 * selected slot as gzip-compressed, Base64 JSON and posts it, but only while sharing is on and the
 * server reports a watcher. On the same tick, pollTargets requests snapshots for the opened and
 * pinned usernames. Results for each target live in TargetState entries keyed by lower-cased
 * username; HTTP callbacks and client-thread tasks write them, and the query methods read them.
 */
package evo.systems.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class InventoryShareService {

    private static final String PUSH_FAILURE = "inventory push failed: {}";
    private static final String VIEW_FAILURE = "inventory view failed: {}";
    private static final String ENCODE_FAILURE = "inventory snapshot encode failed";
    private static final String DECODE_FAILURE = "inventory snapshot decode failed";
    private static final String ACTION_SHARE = "invshare";
    private static final String ACTION_PUSH = "invpush";
    private static final String ACTION_VIEW = "inventory";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DATA = "data";
    private static final String KEY_AT = "at";
    private static final String KEY_ONLINE = "online";
    private static final String KEY_WATCHED = "watched";
    private static final String KEY_VERSION = "v";
    private static final String KEY_SELECTED = "sel";
    private static final String KEY_SLOTS = "slots";
    private static final String KEY_SLOT = "s";
    private static final String KEY_ID = "i";
    private static final String KEY_COUNT = "c";
    private static final String KEY_STACK = "d";
    private static final String KEY_HEALTH = "hp";
    private static final String KEY_MAX_HEALTH = "mx";
    private static final String KEY_ABSORPTION = "ab";

    private static final int PAYLOAD_VERSION = 1;

    /**
     * At the normal rate of 20 ticks per second, 40 ticks is about two seconds between encode
     * attempts.
     */
    private static final int PUSH_INTERVAL_TICKS = 40;

    private static final long VIEW_INTERVAL_MS = 1500L;
    /**
     * With encodes every 40 ticks, an unchanged inventory goes out roughly every 10 to 12 seconds,
     * while any change goes out at the next encode.
     */
    private static final long REFRESH_INTERVAL_MS = 10_000L;
    private static final int GZIP_BUFFER = 4096;
    /**
     * A real inventory's JSON, stack data included, stays far below these 2 MiB; decompress
     * refuses more as bad data.
     */
    private static final int MAX_JSON_BYTES = 2 << 20;

    /**
     * Slot layout: 0 to 8 are the hotbar, 9 to 35 the rest of the main inventory, 36 to 39 armor,
     * and 40 the offhand, which makes SLOT_COUNT 41.
     */
    public static final int HOTBAR_SIZE = 9;
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = MAIN_SIZE;
    public static final int ARMOR_SIZE = 4;
    public static final int OFFHAND_SLOT = ARMOR_START + ARMOR_SIZE;
    public static final int SLOT_COUNT = OFFHAND_SLOT + 1;

    /**
     * stateOf also returns LOADING for untracked users. WAITING means the server answered without
     * data. DENIED covers a 403 and a missing sign-in, and FAILED covers network, status, parse
     * and decode errors.
     */
    public enum ViewState {LOADING, READY, WAITING, DENIED, FAILED}

    /**
     * When decode builds a Snapshot, slots has exactly SLOT_COUNT entries with unset positions
     * EMPTY, and selected is -1 when the value is missing or outside the hotbar. The at value is
     * the server's timestamp, meant for describeAge.
     */
    public record Snapshot(List<ItemStack> slots, int selected,
                           float health, float maxHealth, float absorption,
                           long at) {

        /**
         * An out-of-range index yields EMPTY instead of throwing, so any index may be passed.
         */
        public ItemStack slot(int index) {
            return index >= 0 && index < slots.size() ? slots.get(index) : ItemStack.EMPTY;
        }

        /**
         * A missing health value decodes as 0 and round clamps negatives to 0, so a maxHealth of 0
         * marks a payload without health.
         */
        public boolean hasHealth() {
            return maxHealth > 0f;
        }
    }

    /**
     * The fields are volatile because the post completion callback and the client-thread decode
     * task write them, and the query methods read them.
     */
    private static final class TargetState {

        /**
         * Keeps the casing first seen, which is the name sent in requests; the map key is the
         * lower-cased form.
         */
        private final String username;

        private volatile Snapshot snapshot;
        private volatile ViewState state = ViewState.LOADING;
        private volatile String message;
        private volatile boolean online;
        /**
         * Together with lastRequest, this allows one request at a time and at most one per
         * VIEW_INTERVAL_MS.
         */
        private volatile boolean inFlight;
        private volatile long lastRequest;

        private TargetState(String username) {this.username = username;}
    }

    /**
     * Because keys go through key(username), "Steve" and "steve" share one entry. pollTargets
     * drops every entry that is neither opened nor pinned.
     */
    private static final Map<String, TargetState> targets = new ConcurrentHashMap<>();

    private static volatile boolean sharing;
    /**
     * This flag gates pushing, and it only becomes true while sharing is on.
     */
    private static volatile boolean watched;
    private static volatile boolean shareInFlight;
    private static volatile boolean pushInFlight;
    /**
     * This value and lastPushAt are set only after a successful push, so a failed push is retried
     * at the next interval even when the inventory is unchanged.
     */
    private static String lastPayload;
    private static long lastPushAt;
    /**
     * Counts the ticks since the last encode attempt and resets whenever pushing is off.
     */
    private static int pushTicks;

    private static volatile String viewing;
    private static volatile String pinned;

    /**
     * Built once from the built-in registries and used only when neither a world nor a connection
     * is present.
     */
    private static volatile RegistryAccess.Frozen staticRegistries;

    private InventoryShareService() {}

    /**
     * Without this call the tick handler never runs, so nothing is pushed or polled.
     */
    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(InventoryShareService::tick);
    }

    public static boolean isSharing() {
        return sharing;
    }

    public static boolean isToggling() {
        return shareInFlight;
    }

    /**
     * Local sharing flips only after a 200 response, so a failed request leaves it unchanged. The
     * result callback gets null on success or a message otherwise. While a toggle is pending, a
     * second call returns without ever calling result.
     */
    public static void toggleSharing(Consumer<String> result) {
        if (shareInFlight) {
            return;
        }
        boolean enable = !sharing;
        JsonObject body = SocialService.actionBody(ACTION_SHARE);
        if (body == null) {
            SocialService.deliver(result, "Sign in first");
            return;
        }
        body.addProperty(KEY_ENABLED, enable);
        shareInFlight = true;
        SocialService.post(body).whenComplete((response, error) -> {
            shareInFlight = false;
            if (error != null || response == null) {
                SocialService.deliver(result, "Network error");
                return;
            }
            if (response.statusCode() != 200) {
                SocialService.deliver(result, SocialService.describeError(response.body()));
                return;
            }
            sharing = enable;
            // Clearing lastPayload makes the first payload after re-enabling count as changed, so
            // it is sent immediately.
            if (!enable) {
                watched = false;
                lastPayload = null;
            }
            SocialService.deliver(result, null);
        });
    }

    /**
     * watched is forced false when sharing is disabled, so pushSnapshot cannot run for a disabled
     * share.
     */
    static void applySelfState(boolean enabled, boolean isWatched) {
        sharing = enabled;
        watched = enabled && isWatched;
    }

    public static String viewing() {
        return viewing;
    }

    /**
     * The entry is created at once, so stateOf reports LOADING before the first poll; the request
     * itself goes out on the next tick.
     */
    public static void open(String username) {
        viewing = username;
        stateOrCreate(username);
    }

    public static void close() {
        viewing = null;
    }

    public static String pinned() {
        return pinned;
    }

    public static boolean isPinned(String username) {
        String current = pinned;
        return current != null && current.equalsIgnoreCase(username);
    }

    /**
     * Like open, this creates the entry now and leaves the request to the next tick's poll.
     */
    public static void pin(String username) {
        pinned = username;
        stateOrCreate(username);
    }

    public static void unpin() {
        pinned = null;
    }

    /**
     * These lookups are case-insensitive through key. An untracked user yields null, LOADING, null
     * and false respectively.
     */
    public static Snapshot snapshotOf(String username) {
        TargetState state = targets.get(key(username));
        return state == null ? null : state.snapshot;
    }

    public static ViewState stateOf(String username) {
        TargetState state = targets.get(key(username));
        return state == null ? ViewState.LOADING : state.state;
    }

    public static String messageOf(String username) {
        TargetState state = targets.get(key(username));
        return state == null ? null : state.message;
    }

    public static boolean isOnline(String username) {
        TargetState state = targets.get(key(username));
        return state != null && state.online;
    }

    /**
     * A null username maps to the empty key.
     */
    private static String key(String username) {
        return username == null ? "" : username.toLowerCase(Locale.ROOT);
    }

    private static TargetState stateOrCreate(String username) {
        // computeIfAbsent keeps the casing of the first caller for the lifetime of the entry.
        return targets.computeIfAbsent(key(username), ignored -> new TargetState(username));
    }

    private static void tick(Minecraft client) {
        pushSnapshot(client);
        pollTargets();
    }

    private static void pollTargets() {
        // Only the opened and the pinned player are tracked; everything else is dropped.
        Set<String> desired = new LinkedHashSet<>();
        String opened = viewing;
        String pins = pinned;
        if (opened != null) {
            desired.add(key(opened));
        }
        if (pins != null) {
            desired.add(key(pins));
        }
        // Removing an entry discards its cached snapshot, so reopening a closed player starts
        // again from LOADING. A callback still in flight writes to the detached object, not to the
        // map.
        targets.keySet().removeIf(username -> !desired.contains(username));
        for (String username : desired) {
            request(stateOrCreate(username));
        }
    }

    private static void request(TargetState target) {
        long now = System.currentTimeMillis();
        // For example, with lastRequest at 1000 ms, a tick at 2000 ms is skipped because 1000 is
        // below 1500, and a tick at 2600 ms proceeds. Since polling happens every tick, requests
        // follow roughly every 1.5 seconds plus the response time.
        if (target.inFlight || now - target.lastRequest < VIEW_INTERVAL_MS) {
            return;
        }
        JsonObject body = SocialService.actionBody(ACTION_VIEW);
        if (body == null) {
            // lastRequest is not stamped on this path, so the request is retried on the next tick.
            target.state = ViewState.DENIED;
            target.message = "Sign in first";
            return;
        }
        body.addProperty(KEY_USERNAME, target.username);
        target.lastRequest = now;
        target.inFlight = true;
        SocialService.post(body).whenComplete((response, error) -> {
            target.inFlight = false;
            if (error != null || response == null) {
                EvoLog.warn(LogCategory.SOCIAL, VIEW_FAILURE, error == null ? "no response": error.toString());
                target.state = ViewState.FAILED;
                target.message = "Network error";
                return;
            }
            if (response.statusCode() != 200) {
                // A 403 maps to DENIED and every other non-200 status to FAILED, each with the
                // server's error text.
                target.state = response.statusCode() == 403 ? ViewState.DENIED: ViewState.FAILED;
                target.message = SocialService.describeError(response.body());
                return;
            }
            try {
                JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject();
                target.online = SocialService.booleanOf(result, KEY_ONLINE);
                String data = SocialService.stringOf(result, KEY_DATA);
                long at = SocialService.longOf(result, KEY_AT);
                // When data is empty, any earlier snapshot is kept while the state shows WAITING.
                if (data == null || data.isEmpty()) {
                    target.state = ViewState.WAITING;
                    target.message = null;
                    return;
                }
                // The snapshot is decoded on the client thread.
                Minecraft.getInstance().execute(() -> {
                    // A failed decode marks the state FAILED but leaves the previous snapshot in
                    // place.
                    Snapshot snapshot = decode(data, at);
                    if (snapshot == null) {
                        target.state = ViewState.FAILED;
                        target.message = "Unreadable inventory";
                        return;
                    }
                    target.snapshot = snapshot;
                    target.state = ViewState.READY;
                    target.message = null;
                });
            } catch (Exception error2) {
                EvoLog.warn(LogCategory.SOCIAL, VIEW_FAILURE, error2);
                target.state = ViewState.FAILED;
                target.message = "Bad response";
            }
        });
    }

    private static void pushSnapshot(Minecraft client) {
        // Ticks counted while pushing is off are discarded, so each re-enable waits a full
        // interval before the first encode.
        if (!sharing || !watched || client.player == null) {
            pushTicks = 0;
            return;
        }
        // Because of short-circuiting, ticks are not counted while a push is pending. After a
        // reset, the 40th counted tick triggers an encode.
        if (pushInFlight || ++pushTicks < PUSH_INTERVAL_TICKS) {
            return;
        }
        // The counter resets before encoding, so a failed encode or a suppressed duplicate waits
        // another full interval.
        pushTicks = 0;
        String payload = encode(client.player);
        if (payload == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // An unchanged payload is only resent once the refresh interval has passed.
        if (payload.equals(lastPayload) && now - lastPushAt < REFRESH_INTERVAL_MS) {
            return;
        }
        JsonObject body = SocialService.actionBody(ACTION_PUSH);
        if (body == null) {
            return;
        }
        body.addProperty(KEY_DATA, payload);
        pushInFlight = true;
        SocialService.post(body).whenComplete((response, error) -> {
            pushInFlight = false;
            if (error != null || response == null) {
                EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error == null ? "no response": error.toString());
                return;
            }
            if (response.statusCode() != 200) {
                if (response.statusCode() == 403) {
                    // A 403 turns both flags off locally, which stops pushing until toggleSharing
                    // or applySelfState turns them back on.
                    sharing = false;
                    watched = false;
                }
                EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, response.statusCode());
                return;
            }
            lastPayload = payload;
            lastPushAt = now;
            try {
                // The server's reply decides whether pushing continues; a false watched value
                // stops pushes until applySelfState sets it again.
                watched = sharing && SocialService.booleanOf(JsonParser.parseString(response.body()).getAsJsonObject(), KEY_WATCHED);
            } catch (Exception error2) {
                EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error2);
            }
        });
    }

    /**
     * Only non-empty slots are written. Each entry holds its slot index, item id and count, plus
     * the full codec data when registry ops exist. Health values are rounded to one decimal before
     * the JSON is compressed.
     */
    private static String encode(LocalPlayer player) {
        try {
            RegistryOps<JsonElement> ops = registryOps();
            Inventory inventory = player.getInventory();
            // Capping at SLOT_COUNT means no container slots past the offhand are sent, and the
            // loop stays within smaller inventories.
            int total = Math.min(SLOT_COUNT, inventory.getContainerSize());
            JsonArray slots = new JsonArray();
            for (int i = 0; i < total; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.isEmpty()) {
                    continue;
                }
                JsonObject slot = new JsonObject();
                slot.addProperty(KEY_SLOT, i);
                slot.addProperty(KEY_ID, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                slot.addProperty(KEY_COUNT, stack.getCount());
                if (ops != null) {
                    // A codec failure just leaves out the d field; decode then rebuilds the stack
                    // from id and count.
                    ItemStack.CODEC.encodeStart(ops, stack).result()
                            .ifPresent(data -> slot.add(KEY_STACK, data));
                }
                slots.add(slot);
            }
            JsonObject root = new JsonObject();
            root.addProperty(KEY_VERSION, PAYLOAD_VERSION);
            root.addProperty(KEY_SELECTED, inventory.getSelectedSlot());
            root.addProperty(KEY_HEALTH, round(player.getHealth()));
            root.addProperty(KEY_MAX_HEALTH, round(player.getMaxHealth()));
            root.addProperty(KEY_ABSORPTION, round(player.getAbsorptionAmount()));
            root.add(KEY_SLOTS, slots);
            return compress(root.toString());
        } catch (Exception error) {
            EvoLog.warn(LogCategory.SOCIAL, ENCODE_FAILURE, error);
            return null;
        }
    }

    private static Snapshot decode(String data, long at) {
        try {
            JsonObject root = JsonParser.parseString(decompress(data)).getAsJsonObject();
            RegistryOps<JsonElement> ops = registryOps();
            // Every position starts as EMPTY, so skipped or unreadable entries show as empty
            // slots.
            List<ItemStack> slots = new ArrayList<>(Collections.nCopies(SLOT_COUNT, ItemStack.EMPTY));
            for (JsonElement element : root.getAsJsonArray(KEY_SLOTS)) {
                JsonObject slot = element.getAsJsonObject();
                // A missing s becomes -1 and is skipped. An index of 41 or more is skipped too,
                // since SLOT_COUNT is 41.
                int index = slot.has(KEY_SLOT) ? slot.get(KEY_SLOT).getAsInt(): -1;
                if (index < 0 || index >= SLOT_COUNT) {
                    continue;
                }
                ItemStack stack = null;
                if (ops != null && slot.has(KEY_STACK)) {
                    stack = ItemStack.CODEC.parse(ops, slot.get(KEY_STACK)).result().orElse(null);
                }
                if (stack == null) {
                    stack = fallbackStack(slot);
                }
                if (stack != null && !stack.isEmpty()) {
                    slots.set(index, stack);
                }
            }
            // List.copyOf makes the slot list unmodifiable.
            return new Snapshot(
                    List.copyOf(slots), selectedSlot(root),
                    floatOf(root, KEY_HEALTH), floatOf(root, KEY_MAX_HEALTH), floatOf(root, KEY_ABSORPTION),
                    at);
        } catch (Exception error) {
            EvoLog.warn(LogCategory.SOCIAL, DECODE_FAILURE, error);
            return null;
        }
    }

    private static float round(float value) {
        // Negatives clamp to 0 before rounding to one decimal. For example, 19.46 becomes 194.6,
        // rounds to 195, and ends as 19.5.
        return Math.round(Math.max(0f, value) * 10f) / 10f;
    }

    private static float floatOf(JsonObject root, String key) {
        // A missing key or a JSON null reads as 0.
        return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsFloat(): 0f;
    }

    private static int selectedSlot(JsonObject root) {
        int selected = root.has(KEY_SELECTED) ? root.get(KEY_SELECTED).getAsInt(): -1;
        // Only hotbar indices 0 to 8 are kept, so a value of 12 becomes -1.
        return selected >= 0 && selected < HOTBAR_SIZE ? selected: -1;
    }

    /** Builds a plain stack from item id and count when the full stack data can't be read. */
    private static ItemStack fallbackStack(JsonObject slot) {
        Identifier id = slot.has(KEY_ID) ? Identifier.tryParse(slot.get(KEY_ID).getAsString()) : null;
        if (id == null) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // Unknown or air items yield null, so no placeholder stack fills the slot.
        if (item == null || item == Items.AIR) {
            return null;
        }
        // The count is raised to at least 1, so 0 or a negative value becomes 1; there is no upper
        // bound.
        int count = slot.has(KEY_COUNT) ? Math.max(1, slot.get(KEY_COUNT).getAsInt()): 1;
        return new ItemStack(item, count);
    }

    private static RegistryOps<JsonElement> registryOps() {
        HolderLookup.Provider registries = registries();
        return registries == null ? null : RegistryOps.create(JsonOps.INSTANCE, registries);
    }

    /**
     * Registries are taken from the world first, then from the connection, and last from a cached
     * set holding only the built-in registries.
     */
    private static HolderLookup.Provider registries() {
        Minecraft client = Minecraft.getInstance();
        if (client.level != null) {
            return client.level.registryAccess();
        }
        ClientPacketListener connection = client.getConnection();
        if (connection != null) {
            return connection.registryAccess();
        }
        RegistryAccess.Frozen cached = staticRegistries;
        if (cached == null) {
            cached = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            staticRegistries = cached;
        }
        return cached;
    }

    private static String compress(String json) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(GZIP_BUFFER);
        // try-with-resources closes the gzip stream before toByteArray, which writes the gzip
        // trailer; reading the bytes inside the block would give a truncated stream.
        try (GZIPOutputStream out = new GZIPOutputStream(raw)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(raw.toByteArray());
    }

    /**
     * Invalid Base64, bad gzip data or JSON over MAX_JSON_BYTES throws here; decode catches it and
     * returns null.
     */
    private static String decompress(String data) throws Exception {
        byte[] raw = Base64.getDecoder().decode(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            byte[] json = in.readNBytes(MAX_JSON_BYTES + 1);
            if (json.length > MAX_JSON_BYTES) {
                throw new ZipException("inventory JSON over " + MAX_JSON_BYTES + " bytes");
            }
            return new String(json, StandardCharsets.UTF_8);
        }
    }

    /**
     * A timestamp of 0 or less means none was given, and clock skew into the future clamps to 0
     * and shows "live". For example, 3 s gives "live", 45 s gives "45s ago", 150 s gives "2m ago",
     * and 7300 s gives 121 minutes, shown as "2h ago".
     */
    public static String describeAge(long at) {
        if (at <= 0L) {
            return "no data yet";
        }
        long seconds = Math.max(0L, (System.currentTimeMillis() - at) / 1000L);
        if (seconds < 5L) {
            return "live";
        }
        if (seconds < 60L) {
            return seconds + "s ago";
        }
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return minutes + "m ago";
        }
        return minutes / 60L + "h ago";
    }
}
