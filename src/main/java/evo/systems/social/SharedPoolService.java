/*
 * Talks to one JSON-over-HTTP endpoint to share configs between signed-in users: asking a friend
 * for theirs, answering such asks, and publishing, listing, withdrawing and downloading configs in
 * a shared pool. Every action builds its body with actionBody, which carries the session token and
 * an action name, and sends it through post. send turns a reply into a null-or-message result for
 * a callback, while refreshPool, download and the poller parse replies themselves. A tick hook
 * polls the "state" action and turns incoming asks, ready configs and declines into popups,
 * importing ready configs locally. Callbacks and imports go to the client thread through
 * Minecraft.execute, and pool fields are volatile and replaced whole so screens can read them
 * while HTTP completions write them.
 */
package evo.systems.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.Evolution;
import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.net.ApiClient;
import evo.systems.security.SecureStrings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Config sharing. A config can be asked for directly; the owner gets a popup
 * to accept or decline, and an accepted config is imported straight into the
 * asker's local configs.
 *
 * Configs can also be published into a shared pool, which can be listed,
 * searched and downloaded from.
 */
public final class SharedPoolService {

    /**
     * Poll period in client ticks for the "state" action; at the usual 20 ticks per second that is
     * one poll every six seconds.
     */
    private static final int INTERVAL_TICKS = 120;

    /** One published config in the pool. */
    public record PoolEntry(String id, String name, String description, String author,
                            int uid, int downloads, long updatedAt, boolean mine) {}

    /**
     * One client shared by all requests; the 10-second limit covers only connecting, and post adds
     * a 20-second timeout per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Replaced with an immutable copy on each successful listing and never mutated, so a reader
     * holding the old list keeps a consistent snapshot.
     */
    private static volatile List<PoolEntry> pool = List.of();
    /**
     * poolLoading is true only while a listing request is outstanding; poolLoaded becomes true
     * after the first successful listing and is never reset.
     */
    private static volatile boolean poolLoading, poolLoaded;
    /**
     * Bumped after every successful listing, so a screen can compare it with the value it last
     * drew and rebuild even when the new list equals the old one.
     */
    private static final AtomicInteger poolVersion = new AtomicInteger();

    /**
     * Set before a state poll goes out and cleared in its completion; while set, tick returns
     * without counting, so polls never overlap.
     */
    private static volatile boolean requestInFlight;
    /**
     * Lowercased usernames with an open ask on the last poll, used to push a popup only for new
     * asks; touched only inside synchronized applyState.
     */
    private static final Set<String> knownIncoming = new HashSet<>();
    /** Users we asked for a config and are still waiting on. */
    private static final Set<String> pendingAsks = new HashSet<>();
    /**
     * Starts 40 ticks short, so the first poll comes soon after startup: from 80, the 40th tick
     * makes the counter 120, which is no longer below the limit.
     */
    private static int ticks = INTERVAL_TICKS - 40;

    private SharedPoolService() {}

    public static void initialize() {
        // Each call registers another handler, and two handlers would advance the counter twice
        // per tick.
        ClientTickEvents.END_CLIENT_TICK.register(SharedPoolService::tick);
    }

    /* ------------------------------------------------------------------ *
     *  Pool state
     * ------------------------------------------------------------------ */

    public static List<PoolEntry> pool() {
        return pool;
    }

    public static boolean isPoolLoading() {
        return poolLoading;
    }

    public static boolean isPoolLoaded() {
        return poolLoaded;
    }

    public static int poolVersion() {
        return poolVersion.get();
    }

    /**
     * Usernames are lowercased with Locale.ROOT everywhere, so lookups ignore case; a null
     * username throws.
     */
    public static boolean isAwaiting(String username) {
        synchronized (pendingAsks) {
            return pendingAsks.contains(username.toLowerCase(Locale.ROOT));
        }
    }

    /* ------------------------------------------------------------------ *
     *  Actions
     * ------------------------------------------------------------------ */

    /**
     * Asks a friend for their config. The owner accepts/declines via a popup;
     * an accepted config lands in this client's local configs.
     */
    public static void ask(String username, Consumer<String> callback) {
        // actionBody returns null when there is no signed-in user with a token, and nothing is
        // sent.
        JsonObject body = actionBody("ask");
        if (body == null) {
            deliver(callback, "Sign in first");
            return;
        }
        body.addProperty("username", username);
        // Marked pending before sending so the wait shows at once; the mark goes away here on a
        // send failure other than an already-open ask, or in applyState when the friend appears
        // under ready or declined.
        synchronized (pendingAsks) {
            pendingAsks.add(username.toLowerCase(Locale.ROOT));
        }
        send(body, err -> {
            if (err != null && !"Already asked".equals(err)) {
                synchronized (pendingAsks) {
                    pendingAsks.remove(username.toLowerCase(Locale.ROOT));
                }
            }
            deliver(callback, err);
        });
    }

    /** Answers an incoming config request. An accepted config carries this client's export. */
    public static void respond(String username, boolean accept) {
        // Without a session there is no callback to report to, so the answer is dropped silently.
        JsonObject body = actionBody("respond");
        if (body == null) {
            return;
        }
        body.addProperty("username", username);
        body.addProperty("accept", accept);
        if (accept) {
            // Only an accept carries data; if the export is null the method returns without
            // sending anything, not even a decline.
            String data = Evolution.getInstance().getConfigManager().exportCurrentState();
            if (data == null) {
                return;
            }
            body.addProperty("data", data);
        }
        post(body);
    }

    /**
     * Publishes the current config into the shared pool.
     */
    public static void publish(String name, String description, Consumer<String> callback) {
        // Exports on the calling thread; a null export is reported by the overload below as "Could
        // not read config".
        publish(name, description, Evolution.getInstance().getConfigManager().exportCurrentState(), callback);
    }

    /**
     * Publishes an explicit config payload into the shared pool.
     */
    public static void publish(String name, String description, String data, Consumer<String> callback) {
        // The sign-in check runs first, so a signed-out user whose export also failed sees "Sign
        // in first".
        JsonObject body = actionBody("publish");
        if (body == null) {
            deliver(callback, "Sign in first");
            return;
        }
        if (data == null) {
            deliver(callback, "Could not read config");
            return;
        }
        body.addProperty("name", name);
        // A null description is sent as an empty string, while the name is sent as given.
        body.addProperty("description", description == null ? "" : description);
        body.addProperty("data", data);
        send(body, err -> {
            if (err == null) {
                // Reloads the listing without a query, so any search the screen had applied is
                // replaced by the full pool.
                refreshPool(null);
            }
            deliver(callback, err);
        });
    }

    /** Takes one of this client's published configs back out of the pool. */
    public static void unpublish(String id, Consumer<String> callback) {
        JsonObject body = actionBody("unpublish");
        if (body == null) {
            deliver(callback, "Sign in first");
            return;
        }
        body.addProperty("id", id);
        send(body, err -> {
            if (err == null) {
                refreshPool(null);
            }
            deliver(callback, err);
        });
    }

    /** Refreshes the pool listing from the server. */
    public static void refreshPool(String query) {
        // Returns before setting poolLoading when signed out, so the loading flag is never left on
        // without a request.
        JsonObject body = actionBody("pool");
        if (body == null) {
            return;
        }
        // A null or empty query asks for the whole pool; anything else is sent as a search term.
        if (query != null && !query.isEmpty()) {
            body.addProperty("query", query);
        }
        poolLoading = true;
        post(body).whenComplete((response, error) -> {
            // Cleared on every outcome; network errors and non-200 replies leave pool and
            // poolVersion unchanged.
            poolLoading = false;
            if (error != null || response == null || response.statusCode() != 200) {
                return;
            }
            try {
                JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
                List<PoolEntry> entries = new ArrayList<>();
                // A reply without a "configs" array makes this loop throw, which the catch turns
                // into keeping the previous listing.
                for (JsonElement element : reply.getAsJsonArray("configs")) {
                    JsonObject e = element.getAsJsonObject();
                    // Missing or null fields become null strings or zero numbers through the
                    // helpers; mine is false unless the server sends true.
                    entries.add(new PoolEntry(
                            stringOf(e, "id"), stringOf(e, "name"), stringOf(e, "description"),
                            stringOf(e, "author"), intOf(e, "uid"), intOf(e, "downloads"),
                            longOf(e, "updatedAt"), e.has("mine") && e.get("mine").getAsBoolean()));
                }
                // Built locally and stored in one volatile write before the version bump, so a
                // reader that sees the new version also sees the new list.
                pool = List.copyOf(entries);
                poolLoaded = true;
                poolVersion.incrementAndGet();
            } catch (Exception e) {
                // Malformed reply; the previous listing is kept.
            }
        });
    }

    /**
     * Downloads a published config and imports it as a local config.
     */
    public static void download(PoolEntry entry, Consumer<String> callback) {
        // entry.id() is read only after the sign-in check; a null entry throws here.
        JsonObject body = actionBody("download");
        if (body == null) {
            deliver(callback, "Sign in first");
            return;
        }
        body.addProperty("id", entry.id());
        post(body).whenComplete((response, error) -> {
            // A null response comes from post when no endpoint is available and is reported the
            // same as a network failure.
            if (error != null || response == null) {
                deliver(callback, "Network error");
                return;
            }
            if (response.statusCode() != 200) {
                deliver(callback, describeError(response.body()));
                return;
            }
            try {
                JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
                // The import name is built from the entry, for example "Pvp by kit" for entry
                // "Pvp" by author "kit", then passed through uniqueConfigName; the callback gets
                // null on success and "Could not save" otherwise.
                storeShared(entry.name() + " by " + entry.author(),
                        stringOf(reply, "data"), stored -> callback.accept(stored == null ? "Could not save" : null));
                // Runs right away, before the queued import on the client thread has finished.
                refreshPool(null);
            } catch (Exception e) {
                deliver(callback, "Bad config data");
            }
        });
    }

    /**
     * Imports a shared config as a new local config under a unique name
     * derived from the given display name.
     * The callback receives the name the config was stored under, or null on
     * failure; it runs on the client thread.
     */
    private static void storeShared(String displayName, String data, Consumer<String> callback) {
        // All config and screen work is queued onto the client thread rather than done on the HTTP
        // completion thread; the callback runs there too, after the import.
        Minecraft.getInstance().execute(() -> {
            String storedName = null;
            // Null data, such as a reply without a "data" field, skips the import and reports null
            // to the callback.
            if (data != null) {
                ConfigManager configManager = Evolution.getInstance().getConfigManager();
                String name = configManager.uniqueConfigName(displayName);
                if (configManager.importConfig(name, data)) {
                    storedName = name;
                    // When the menu screen exists it reloads its config list so the new entry
                    // shows.
                    if (Evolution.getInstance().getMenuScreen() != null) {
                        Evolution.getInstance().getMenuScreen().refreshConfigs();
                    }
                }
            }
            if (callback != null) {
                callback.accept(storedName);
            }
        });
    }

    /* ------------------------------------------------------------------ *
     *  State polling — incoming asks become popups
     * ------------------------------------------------------------------ */

    private static void tick(Minecraft minecraft) {
        // Checked before the counter advances, so time spent waiting on a poll does not count
        // toward the next one.
        if (requestInFlight) {
            return;
        }
        if (++ticks < INTERVAL_TICKS) {
            return;
        }
        // Reset even when signed out below, so a signed-out client checks again once per interval
        // instead of every tick.
        ticks = 0;
        JsonObject body = actionBody("state");
        if (body == null) {
            return;
        }
        requestInFlight = true;
        post(body).whenComplete((response, error) -> {
            // Cleared before parsing, so a reply that fails to parse still lets polling resume.
            requestInFlight = false;
            if (error != null || response == null || response.statusCode() != 200) {
                return;
            }
            try {
                applyState(JsonParser.parseString(response.body()).getAsJsonObject());
            } catch (Exception e) {
                // Malformed reply; the next poll tries again.
            }
        });
    }

    /**
     * Synchronized on the class so two state replies never interleave their updates to
     * knownIncoming.
     */
    private static synchronized void applyState(JsonObject reply) {
        Set<String> incoming = new HashSet<>();
        // A missing "incoming", "ready" or "declined" array throws out of this method, while work
        // done by earlier loops stays applied.
        for (JsonElement element : reply.getAsJsonArray("incoming")) {
            String username = stringOf(element.getAsJsonObject(), "username");
            if (username == null) {
                continue;
            }
            incoming.add(username.toLowerCase(Locale.ROOT));
            // Only usernames absent from the last poll get a popup, so an ask listed on two polls
            // in a row pops up once.
            if (!knownIncoming.contains(username.toLowerCase(Locale.ROOT))) {
                SocialService.pushPopup(new SocialService.Popup(username,
                        0, SocialService.PopupKind.CONFIG_REQUEST));
            }
        }
        // The set is replaced by this poll's list, so an ask that vanishes and later returns pops
        // up again.
        knownIncoming.clear();
        knownIncoming.addAll(incoming);
        // Removes request popups whose user is no longer listed, lowercasing popup names to match
        // the set.
        SocialService.dropPopups(SocialService.PopupKind.CONFIG_REQUEST,
                username -> !incoming.contains(username.toLowerCase(Locale.ROOT)));

        for (JsonElement element : reply.getAsJsonArray("ready")) {
            JsonObject sender = element.getAsJsonObject();
            String username = stringOf(sender, "username");
            if (username == null) {
                continue;
            }
            synchronized (pendingAsks) {
                // The pending mark is cleared whether or not the import below succeeds.
                pendingAsks.remove(username.toLowerCase(Locale.ROOT));
            }
            // The import is named after the sender, and the ready popup appears only if it was
            // stored; a failed import ends the wait with no popup.
            storeShared(username, stringOf(sender, "data"),
                    storedName -> {
                        if (storedName != null) {
                            SocialService.pushPopup(new SocialService.Popup(username,
                                    0, SocialService.PopupKind.CONFIG_READY));
                        }
                    });
        }
        for (JsonElement element : reply.getAsJsonArray("declined")) {
            String username = stringOf(element.getAsJsonObject(), "username");
            if (username == null) {
                continue;
            }
            synchronized (pendingAsks) {
                pendingAsks.remove(username.toLowerCase(Locale.ROOT));
            }
            // A decline always ends the wait and shows a popup.
            SocialService.pushPopup(new SocialService.Popup(username,
                    0, SocialService.PopupKind.CONFIG_DECLINED));
        }
    }

    /* ------------------------------------------------------------------ *
     *  HTTP helpers
     * ------------------------------------------------------------------ */

    private static void send(JsonObject body, Consumer<String> callback) {
        // Reduces the reply to the callback contract: null means success, otherwise a short
        // message for the user.
        post(body).whenComplete((response, error) -> {
            if (error != null || response == null) {
                deliver(callback, "Network error");
                return;
            }
            if (response.statusCode() == 200) {
                deliver(callback, null);
                return;
            }
            deliver(callback, describeError(response.body()));
        });
    }

    private static String describeError(String body) {
        // Starts empty so an unparsable body, or one without an "error" field, falls to the
        // default message.
        String code = "";
        try {
            JsonObject reason = JsonParser.parseString(body).getAsJsonObject();
            code = stringOf(reason, "error");
        } catch (Exception ignored) {
        }
        // Maps server error codes to user-facing text; any unknown code reads "Something went
        // wrong".
        return switch (code == null ? "" : code) {
            case "not_friends" -> "Only friends can ask";
            case "already_requested" -> "Already asked";
            case "self" -> "That's you";
            case "bad_data" -> "Config too large";
            case "bad_name" -> "Invalid name";
            case "not_found" -> "Config not found";
            case "unauthorized" -> "Sign in first";
            default -> "Something went wrong";
        };
    }

    private static void deliver(Consumer<String> callback, String error) {
        // A null callback is allowed for calls whose outcome nobody waits on.
        if (callback == null) {
            return;
        }
        // Always posted to the client thread, so callbacks may touch screens even though they
        // start from an HTTP completion.
        Minecraft.getInstance().execute(() -> callback.accept(error));
    }

    private static JsonObject actionBody(String action) {
        EvoUser user = AuthService.user();
        // All three checks must pass; a user object with a null token counts as signed out.
        if (!AuthService.isAuthorized() || user == null || user.token() == null) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", user.token());
        body.addProperty("action", action);
        return body;
    }

    private static CompletableFuture<HttpResponse<String>> post(JsonObject body) {
        // With no endpoint the call yields an already-completed null response instead of throwing,
        // and every caller treats null as failure.
        String endpoint = SecureStrings.get("config_share");
        if (endpoint == null) {
            return CompletableFuture.completedFuture(null);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // Completion handlers run on whatever thread completes this future, which is why UI work
        // goes through deliver or storeShared.
        return ApiClient.sendAsync(HTTP, request);
    }

    private static String stringOf(JsonObject json, String key) {
        // Missing or JSON-null fields read as null; a non-primitive value throws, which the
        // callers' catch blocks treat as a malformed reply.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static int intOf(JsonObject json, String key) {
        // Missing or null reads as 0, so an entry without a download count shows zero.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }

    private static long longOf(JsonObject json, String key) {
        // updatedAt defaults to 0 the same way and keeps whatever unit the server sends.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : 0;
    }
}
