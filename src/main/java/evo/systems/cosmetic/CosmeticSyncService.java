/*
 * Polls a sync endpoint every 100 client ticks while the player is connected, reporting the local
 * player's equipped cosmetics and the UUIDs of up to 150 other online players, then applying the
 * cosmetics the server returns for each. The tick handler builds the request on the client thread.
 * The HTTP response arrives on another thread, and every state change is handed back through
 * mc.execute. Static fields hold session state: which players were already applied, which UUIDs
 * the server knows, the last uploaded snapshot and the server revision. resetSession clears them
 * when the player or connection disappears, and when the sync setting is off only an ownership
 * list is fetched.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.auth.HardwareId;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.net.ApiClient;
import evo.systems.cosmetic.melee.MeleeSkinCatalog;
import evo.systems.security.SecureStrings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class CosmeticSyncService {

    /**
     * Font for the glyph that withEvoIcon prepends, so that character is drawn from the tab_icon
     * font rather than the default one.
     */
    private static final FontDescription.Resource EVO_ICON_FONT =
            new FontDescription.Resource(Identifier.fromNamespaceAndPath("evolution", "tab_icon"));

    /**
     * Polling period in client ticks, about five seconds at Minecraft's usual 20 ticks per second.
     */
    private static final int INTERVAL_TICKS = 100;
    /**
     * ticks starts at INTERVAL_TICKS minus this, so the first poll after joining fires after 20
     * ticks instead of a full interval: it starts at 100 - 20 = 80, and 20 increments reach 100.
     */
    private static final int FIRST_POLL_DELAY_TICKS = 20;
    /**
     * Upper bound on players listed in the want array.
     */
    private static final int MAX_WANT = 150;

    private static final String REQUEST_FAILURE = "cosmetic sync request failed: {}";
    private static final String RESPONSE_FAILURE = "cosmetic sync response parse failed";
    private static final String STATUS_FAILURE = "cosmetic sync rejected with status {}";
    private static final String REMOTE_APPLIED = "applied account cosmetics from sync: {}";

    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Last cosmetics applied per dashless UUID. It is read and written only in applyResponse
     * (posted through mc.execute) and resetSession (called from tick), both on the client thread.
     */
    private static final Map<String, EquippedCosmetics> appliedByUuid = new HashMap<>();
    /**
     * Dashless UUIDs that appeared as keys of the server's players object. isEvoUser consults it,
     * and it only grows until resetSession clears it.
     */
    private static final Set<String> evoUsersByUuid = ConcurrentHashMap.newKeySet();
    /**
     * Copy the server is taken to hold for the local player. It is set after an answered push and
     * overwritten by whatever the server echoes back in me.
     */
    private static EquippedCosmetics lastUploaded;
    /**
     * True once the first response has been merged. Until then each request asks for the server's
     * copy instead of pushing local cosmetics.
     */
    private static boolean selfSynced;
    /**
     * False until a push in this session has been answered, which forces one upload even when mine
     * already equals lastUploaded.
     */
    private static boolean sessionUploaded;
    /**
     * Guards the once-per-session CosmeticStateStore.restoreOnJoin call.
     */
    private static boolean localRestored;
    /**
     * Set before each request and cleared in its completion callback on the HTTP thread, hence
     * volatile. While it is true, tick neither counts nor sends.
     */
    private static volatile boolean requestInFlight;
    /**
     * Set by applyOwned. While sync is disabled, it stops further ownership requests for the
     * session.
     */
    private static volatile boolean ownershipFetched;
    /**
     * Last revision received from the server, or -1 (UNKNOWN_REVISION) before any. It is sent as
     * rev once known.
     */
    private static int serverRevision = -1;
    private static int ticks = INTERVAL_TICKS - FIRST_POLL_DELAY_TICKS;

    private CosmeticSyncService() {
    }

    /**
     * Must run once at startup. It starts the hardware id computation, restores stored skin
     * library and ownership data, then hooks tick to the end of every client tick.
     */
    public static void initialize() {
        HardwareId.computeAsync();
        PlayerSkinLibrary.restore();
        CosmeticOwnership.restore();
        ClientTickEvents.END_CLIENT_TICK.register(CosmeticSyncService::tick);
    }

    /**
     * Always false when uuid is null or the sync setting is off. Always true for the local player.
     * Otherwise true only if the server returned that UUID since the last session reset.
     */
    public static boolean isEvoUser(UUID uuid) {
        if (uuid == null || !CosmeticsModule.INSTANCE.syncSetting.isEnabled()) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && uuid.equals(mc.player.getUUID())) {
            return true;
        }

        return evoUsersByUuid.contains(dashless(uuid));
    }

    /**
     * Builds a new component made of the icon glyph in EVO_ICON_FONT, a space, then name.
     */
    public static Component withEvoIcon(Component name) {
        MutableComponent icon = Component.literal("\uE000")
                .setStyle(Style.EMPTY.withFont(EVO_ICON_FONT));
        return Component.empty().append(icon).append(" ").append(name);
    }

    /**
     * Runs every client tick. Without a player or connection it resets the session and returns.
     * Otherwise it restores local state once, counts toward the next poll, and builds and sends
     * one request, leaving the response to the async callback.
     */
    private static void tick(Minecraft mc) {
        if (mc.player == null || mc.getConnection() == null) {
            resetSession();
            return;
        }

        if (!localRestored) {
            localRestored = true;
            CosmeticStateStore.restoreOnJoin(mc.player.getScoreboardName());
        }

        // The short-circuit keeps ticks frozen while a request is outstanding, so counting resumes
        // only after the previous request completes.
        if (requestInFlight || ++ticks < INTERVAL_TICKS) {
            return;
        }
        // Reset before the early returns below, so disabled sync or a missing URL still waits a
        // full interval before the next attempt.
        ticks = 0;

        // With sync off, no player data is sent. Only the owned list is requested, until one
        // response has been applied.
        if (!CosmeticsModule.INSTANCE.syncSetting.isEnabled()) {
            if (!ownershipFetched) {
                requestOwnership(mc);
            }
            return;
        }

        String myUuid = dashless(mc.player.getUUID());
        String myName = mc.player.getScoreboardName();
        EquippedCosmetics mine = EquippedCosmetics.readFor(myName);

        // Maps dashless UUID to profile name for every other online player. Profiles without an id
        // are skipped and the local player is excluded.
        Map<String, String> want = new HashMap<>();
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            if (info.getProfile() == null || info.getProfile().id() == null) {
                continue;
            }
            String uuid = dashless(info.getProfile().id());
            if (!uuid.equals(myUuid)) {
                want.put(uuid, info.getProfile().name());
            }
            // Checked after the put, so the map never exceeds MAX_WANT. The iteration order of
            // getOnlinePlayers decides who is cut.
            if (want.size() >= MAX_WANT) {
                break;
            }
        }

        JsonObject body = new JsonObject();

        // Own cosmetics are only uploaded after the first server merge, and only when they changed.
        boolean pushLocal = selfSynced && (!sessionUploaded || !mine.equals(lastUploaded));
        // Example of pushLocal: on the first poll selfSynced is false, so me carries uuid and name
        // without cosmetics, asking for the server copy. After that response, sessionUploaded is
        // still false, so the next poll pushes. Later polls push only when mine differs from
        // lastUploaded; otherwise me omits uuid and name as well.
        JsonObject me = new JsonObject();
        if (!selfSynced || pushLocal) {
            me.addProperty("uuid", myUuid);
            me.addProperty("name", myName);
        }
        
        // When HardwareId.get returns null, hwid is left out of me.
        String machineId = HardwareId.get();
        if (machineId != null) {
            me.addProperty("hwid", machineId);
        }

        // rev is sent only after a revision has been received this session.
        if (serverRevision != UNKNOWN_REVISION) {
            me.addProperty("rev", serverRevision);
        }
        if (pushLocal) {
            me.add("cosmetics", mine.toJson());
        }
        body.add("me", me);

        // Skin keys still waiting for data are requested in skins. The same list is later matched
        // with the response's skinData in acceptDownloads.
        List<String> pendingSkins = PlayerSkinLibrary.pendingKeys();
        if (!pendingSkins.isEmpty()) {
            JsonArray skins = new JsonArray();
            for (String key : pendingSkins) {
                skins.add(key);
            }
            body.add("skins", skins);
        }

        JsonArray wantArray = new JsonArray();
        for (String uuid : want.keySet()) {
            wantArray.add(uuid);
        }
        body.add("want", wantArray);

        // Captured now so applyResponse records exactly what was sent, even if local cosmetics
        // change while the request is pending.
        EquippedCosmetics pushedSnapshot = pushLocal ? mine : null;

        // With no URL nothing is sent, requestInFlight stays false, and the poll is retried after
        // the next interval.
        String url = SecureStrings.get("cosmetic_sync");
        if (url == null) return;

        // Set before sending so later ticks wait. Every completion path of the callback clears it
        // first.
        requestInFlight = true;
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

        // The callback runs off the client thread. Parsing happens here, but cosmetic state
        // changes are posted with mc.execute. A send error, a non-200 status or unparsable JSON
        // leaves session state unchanged, so the same kind of request is rebuilt next interval.
        ApiClient.sendAsync(HTTP, req).whenComplete((resp, err) -> {
            requestInFlight = false;
            if (err != null) {
                EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, err.toString());
                return;
            }
            if (resp == null) {
                return;
            }
            if (resp.statusCode() != 200) {
                EvoLog.warn(LogCategory.NETWORK, STATUS_FAILURE, resp.statusCode());
                return;
            }
            try {
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                JsonObject players = json.getAsJsonObject("players");
                JsonElement meElement = json.get("me");
                // revisionOf turns a missing or non-numeric rev into -1.
                int respRev = revisionOf(json.get("rev"));
                JsonElement libElement = json.get("library");
                JsonElement ownedElement = json.get("owned");
                // skinData is optional. null is passed to acceptDownloads when it is absent or not
                // an object.
                JsonObject skinsData = json.has("skinData") && json.get("skinData").isJsonObject()
                        ? json.getAsJsonObject("skinData") : null;

                PlayerSkinLibrary.acceptDownloads(pendingSkins, skinsData);
                // Owned keys, library and player results are applied together in one client-thread
                // task, in this order.
                mc.execute(() -> {
                    applyOwned(ownedElement);
                    applyLibrary(libElement);
                    applyResponse(mc, myName, pushedSnapshot, meElement, respRev, want, players);
                });
            } catch (Exception e) {
                EvoLog.warn(LogCategory.COSMETIC, RESPONSE_FAILURE, e);
            }
        });
    }

    /**
     * Sends a request carrying only hwid and hands the owned array to applyOwned. It is skipped
     * while either the hardware id or the URL is unavailable. It shares requestInFlight with tick,
     * so the two requests never overlap.
     */
    private static void requestOwnership(Minecraft mc) {
        String key = null;
        String url = null;
        HttpRequest req = null;

        key = HardwareId.get();
        url = SecureStrings.get("cosmetic_sync");
        if (key == null || url == null) {
            return;
        }
        JsonObject me = new JsonObject();
        me.addProperty("hwid", key);

        JsonObject body = new JsonObject();
        body.add("me", me);

        requestInFlight = true;
        req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

        ApiClient.sendAsync(HTTP, req).whenComplete((resp, err) -> {
            requestInFlight = false;
            if (err != null) {
                EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, err.toString());
                return;
            }
            if (resp == null) {
                return;
            }
            if (resp.statusCode() != 200) {
                EvoLog.warn(LogCategory.NETWORK, STATUS_FAILURE, resp.statusCode());
                return;
            }
            try {
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                JsonElement owned = json.get("owned");
                mc.execute(() -> {
                    applyOwned(owned);
                });
            } catch (Exception e) {
                EvoLog.warn(LogCategory.COSMETIC, RESPONSE_FAILURE, e);
            }
        });
    }

    /**
     * Collects the primitive entries of the owned array as strings and passes them to
     * CosmeticOwnership.accept; an empty array still counts as fetched. A missing or non-array
     * value changes nothing and leaves ownershipFetched false, so a session with sync disabled
     * keeps asking.
     */
    private static void applyOwned(JsonElement el) {
        JsonArray arr = null;
        List<String> keys = null;
    
        if (el == null || !el.isJsonArray()) {
            return;
        }
        arr = el.getAsJsonArray();
        keys = new ArrayList<>();
        for (JsonElement item : arr) {
            if (item == null || !item.isJsonPrimitive()) {
                continue;
            }
            keys.add(item.getAsString());
        }
        CosmeticOwnership.accept(keys);
        ownershipFetched = true;
    }

    /**
     * Builds entries from objects with a primitive key, and the name falls back to the key:
     * {"key":"a"} gives Entry("a","a"). A missing or non-array value leaves the library untouched,
     * while an empty array passes an empty list to setLibrary.
     */
    private static void applyLibrary(JsonElement el) {
        JsonArray arr = null;
        List<PlayerSkinLibrary.Entry> entries = null;
        JsonObject entry = null;
        JsonElement keyElement = null;
        String name = null;
        JsonElement nameElement = null;
    
        if (el == null || !el.isJsonArray()) {
            return;
        }
        arr = el.getAsJsonArray();
        entries = new ArrayList<>();
        for (JsonElement item : arr) {
            if (!item.isJsonObject()) {
                continue;
            }
            entry = item.getAsJsonObject();
            keyElement = entry.get("key");
            if (keyElement == null || !keyElement.isJsonPrimitive()) {
                continue;
            }
            name = null;
            nameElement = entry.get("name");
            if (nameElement != null && nameElement.isJsonPrimitive()) {
                name = nameElement.getAsString();
            } else {
                name = keyElement.getAsString();
            }
            entries.add(new PlayerSkinLibrary.Entry(keyElement.getAsString(), name));
        }
        PlayerSkinLibrary.setLibrary(entries);
    }

    /**
     * Runs on the client thread after each sync response. It records the pushed snapshot,
     * reconciles the local player with the server copy, stores the new revision, then applies
     * changed cosmetics to each requested player by name.
     */
    private static void applyResponse(Minecraft mc, String myName, EquippedCosmetics pushedSnapshot, JsonElement meElement, int respRev, Map<String, String> want, JsonObject players) {
        EquippedCosmetics remote = null;
        String uuid = null;
        String name = null;
        JsonElement entry = null;
        EquippedCosmetics previous = null;
        if (mc.player == null) {
            return;
        }
        if (pushedSnapshot != null) {
            lastUploaded = pushedSnapshot;
            sessionUploaded = true;
        }

        // The first response only fills locally empty slots. Later responses overwrite local state
        // only when the returned revision differs from the stored one.
        EquippedCosmetics remoteMine = EquippedCosmetics.fromJson(meElement);
        if (!selfSynced) {
            selfSynced = true;
            mergeIntoSelf(myName, remoteMine);
        } else if (remoteMine != null && respRev != serverRevision) {
            adoptRemote(myName, remoteMine);
        }
        // Storing the echoed copy means the next poll pushes only if local state then differs from
        // what the server reported.
        if (remoteMine != null) {
            lastUploaded = remoteMine;
        }
        // A response without a usable rev keeps the previous revision.
        if (respRev != UNKNOWN_REVISION) {
            serverRevision = respRev;
        }

        if (players == null) {
            return;
        }
        // Iterates the requested players rather than the server's keys, so entries for players not
        // asked about are ignored. A requested player missing from players is treated as EMPTY.
        for (Map.Entry<String, String> wanted : want.entrySet()) {
            uuid = wanted.getKey();
            name = wanted.getValue();
            // The key's presence marks a sync user even if its value does not parse as cosmetics.
            if (players.has(uuid)) {
                evoUsersByUuid.add(uuid);
            }
            entry = players.get(uuid);
            remote = EquippedCosmetics.fromJson(entry);
            if (remote == null) {
                remote = EquippedCosmetics.EMPTY;
            }

            // applyTo runs only when a player's result differs from what was last applied to them.
            previous = appliedByUuid.get(uuid);
            if (remote.equals(previous)) {
                continue;
            }

            // A player seen for the first time without synced cosmetics is only recorded,
            // so whatever they already have locally is not cleared.
            if (previous == null && remote.isEmpty()) {
                appliedByUuid.put(uuid, remote);
                continue;
            }

            // Applied by profile name. Once a player has a non-empty entry, a later EMPTY result
            // differs from it and reaches this call, clearing them.
            remote.applyTo(name);
            appliedByUuid.put(uuid, remote);
        }

        // Setting ticks one short of the interval makes the next tick poll again, so pending skins
        // are fetched without waiting 100 ticks.
        if (PlayerSkinLibrary.hasPendingKeys()) {
            ticks = INTERVAL_TICKS - 1;
        }
    }

    /**
     * Overwrites local cosmetics with the server copy unless they already match, then persists
     * through CosmeticStateStore and logs the adopted JSON.
     */
    private static void adoptRemote(String myName, EquippedCosmetics remote) {
        if (remote.equals(EquippedCosmetics.readFor(myName))) {
            return;
        }
        remote.applyTo(myName);
        CosmeticStateStore.persistIfLocal(myName);
        EvoLog.debug(LogCategory.COSMETIC, REMOTE_APPLIED, remote.toJson());
    }

    /**
     * Sentinel for no known revision, equal to serverRevision's initial value.
     */
    private static final int UNKNOWN_REVISION = -1;

    /**
     * Numeric values are clamped to at least -1, so -5 becomes -1 and 7 stays 7. Any other element
     * yields -1.
     */
    private static int revisionOf(JsonElement el) {
        if (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
            return Math.max(UNKNOWN_REVISION, el.getAsInt());
        }
        return UNKNOWN_REVISION;
    }

    /**
     * Fills only the slots that are null locally with the server's value, so local choices win on
     * the first sync. For example, with the hat set locally, the wing null, and both present
     * remotely, only the wing is applied. If anything is equipped afterwards, the cosmetic manager
     * is enabled.
     */
    private static void mergeIntoSelf(String myName, EquippedCosmetics remote) {
        EquippedCosmetics local = null;

        if (remote == null || remote.isEmpty()) {
            return;
        }
        local = EquippedCosmetics.readFor(myName);
        if (local.cape() == null && remote.cape() != null) {
            EquippedCosmetics.applyCape(myName, remote.cape());
        }
        if (local.wing() == null && remote.wing() != null) {
            WingCatalog.applyKey(myName, remote.wing());
        }
        if (local.hat() == null && remote.hat() != null) {
            HatCatalog.applyKey(myName, remote.hat());
        }
        if (local.backpack() == null && remote.backpack() != null) {
            BackpackCatalog.applyKey(myName, remote.backpack());
        }
        if (local.skin() == null && remote.skin() != null) {
            SkinCatalog.applyKey(myName, remote.skin());
        }
        if (local.nametag() == null && remote.nametag() != null) {
            NameTagCatalog.applyKey(myName, remote.nametag());
        }
        if (local.melee() == null && remote.melee() != null) {
            MeleeSkinCatalog.applyKey(remote.melee());
        }
        if (local.playerskin() == null && remote.playerskin() != null) {
            PlayerSkinLibrary.applyKey(myName, remote.playerskin());
        }
        if (!EquippedCosmetics.readFor(myName).isEmpty()) {
            CosmeticManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Produces the lowercase, dash-free UUID form used as keys in want, players and both
     * per-player collections.
     */
    private static String dashless(UUID uuid) {
        return uuid.toString().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Called on every tick without a player. The early return makes repeated calls cheap once
     * nothing remains set. Otherwise it clears per-player state and the name tag cache, and
     * rewinds the counter so the next join polls after 20 ticks.
     */
    private static void resetSession() {
        if (!selfSynced && !localRestored && !ownershipFetched && appliedByUuid.isEmpty()) {
            return;
        }
        appliedByUuid.clear();
        evoUsersByUuid.clear();
        NameTagCatalog.clearCache();
        lastUploaded = null;
        selfSynced = false;
        sessionUploaded = false;
        localRestored = false;
        ownershipFetched = false;
        serverRevision = UNKNOWN_REVISION;
        ticks = INTERVAL_TICKS - FIRST_POLL_DELAY_TICKS;
    }
}
