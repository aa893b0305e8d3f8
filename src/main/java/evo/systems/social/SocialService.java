/*
 * Keeps an in-memory copy of the signed-in player's friends, incoming and outgoing friend
 * requests, and unread counts, refreshed by a timed "state" post driven from the end-of-tick
 * client event. Each snapshot is compared against sets remembered from the previous one to queue
 * toasts for new requests, accepted requests and new messages, and to notify unread listeners. The
 * HUD reads the toast deque from the front and answers it through resolvePopup, which either
 * replies to the backend here or hands off to a resolver another section registered. Friend
 * actions and direct messages post JSON bodies built by actionBody, and their callbacks are passed
 * back to the client thread with deliver or deliverList.
 */
package evo.systems.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.auth.AuthService;
import evo.systems.auth.EvoUser;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.net.ApiClient;
import evo.systems.minigame.MiniGameService;
import evo.systems.security.SecureStrings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * The client half of the friends network: a background sync that mirrors the
 * backend's roster into memory, plus the request/respond/remove actions, and
 * the toast queue the HUD drains.
 */
public final class SocialService {
    /**
     * Log templates for EvoLog; the {} placeholder takes the argument passed alongside.
     */
    private static final String POLL_FAILURE = "friends poll failed: {}";
    private static final String POLL_STATUS = "friends poll rejected with status {}";
    private static final String STATE_FAILURE = "friends state parse failed";
    private static final String MESSAGES_FAILURE = "friend messages parse failed";

    /** Client ticks between two roster syncs. */
    private static final int INTERVAL_TICKS = 100;
    /**
     * One client shared by every post, with a 10 second connect timeout; postTo adds a 15 second
     * timeout per request on top.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Built by applyState from one element of the "friends" array; a missing or null string field
     * becomes null, and a missing number or flag becomes 0 or false.
     */
    public record FriendEntry(String username, int uid, String role, boolean online,
                              String server, String nick, long lastSeen, int unread,
                              boolean sharing) { }

    /**
     * One row of the "incoming" or "outgoing" arrays, parsed by requestsOf.
     */
    public record FriendRequest(String username, int uid) { }

    /**
     * One line of a DM thread. {@code mine} is true when the server marks the
     * line as coming from "me".
     */
    public record ChatMessage(boolean mine, String text, long at) { }

    /** The kinds of toast the HUD can raise. */
    public enum PopupKind {
        /**
         * The format takes the sender's username through describe; the flag says whether the toast
         * asks for an accept or decline answer rather than being plain news.
         */
        REQUEST("%s wants to be your friend", true),
        ACCEPTED("%s accepted your request", false),
        MESSAGE("%s sent you a message", false),
        CONFIG_REQUEST("%s wants your config", true),
        CONFIG_READY("Saved the config from %s", false),
        CONFIG_DECLINED("%s declined to share their config", false),
        CROSSHAIR_REQUEST("%s wants your crosshair", true),
        CROSSHAIR_RECEIVED("%s sent you a crosshair", true),
        DURAK_INVITE("%s invites you to play Durak", true),
        CHESS_INVITE("%s invites you to play Chess", true),
        CHECKERS_INVITE("%s invites you to play Checkers", true);

        private final String format;
        private final boolean choice;

        PopupKind(String format, boolean choice) {
            this.format = format;
            this.choice = choice;
        }

        /**
         * True for kinds whose answer resolvePopup forwards as accept or decline.
         */
        public boolean needsChoice() {
            return choice;
        }
    }

    /** A toast. */
    public record Popup(String username, int uid, PopupKind kind) { }

    /**
     * These snapshot lists are only ever replaced with whole new unmodifiable lists, never changed
     * in place, so a reader that holds one keeps a consistent list while a sync runs.
     */
    private static volatile List<FriendEntry> friends = List.of();
    private static volatile List<FriendRequest> incoming = List.of();
    private static volatile List<FriendRequest> outgoing = List.of();
    /**
     * False until the first snapshot has been applied.
     */
    private static volatile boolean synced;
    /**
     * Set while a state post is pending; tick skips both counting and syncing until it clears.
     */
    private static volatile boolean requestInFlight;

    // Diffing state: what the last snapshot looked like, so the next one can
    // tell us what is *new* and we can fire a toast rather than polling quietly.
    private static final Set<String> knownIncoming = new HashSet<>();
    /**
     * These sets, the map and the flag are touched only inside the synchronized applyState, which
     * is why plain HashSet and HashMap are enough here.
     */
    private static final Set<String> knownOutgoing = new HashSet<>();
    private static final Map<String, Integer> knownUnread = new HashMap<>();
    /**
     * Stays false through the first applyState, so counts that already exist at sign-in raise no
     * toasts.
     */
    private static boolean unreadSeeded;

    /**
     * Thread-safe, because syncs add toasts from the HTTP completion thread while the HUD peeks
     * and polls from the client thread.
     */
    private static final ConcurrentLinkedDeque<Popup> popups = new ConcurrentLinkedDeque<>();

    /**
     * Sections that answer particular toasts register here instead of this
     * class growing a switch over everything it does not own.
     */
    private static final Map<PopupKind, BiConsumer<Popup, Boolean>> resolvers = new ConcurrentHashMap<>();

    /**
     * Called whenever a friend's unread count rises during a sync, with the
     * delta.
     */
    private static final List<BiConsumer<String, Integer>> unreadListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Starting at 80 instead of 0 means the first sync fires 20 ticks after startup rather than a
     * full interval later.
     */
    private static int ticks = 80;

    private SocialService() { }

    public static void initialize() {
        // Every later sync comes from this tick hook.
        ClientTickEvents.END_CLIENT_TICK.register(SocialService::tick);
    }

    // --- read side -----------------------------------------------------------

    public static List<FriendEntry> friends() {
        return friends;
    }

    public static List<FriendRequest> incoming() {
        return incoming;
    }

    public static List<FriendRequest> outgoing() {
        return outgoing;
    }

    public static boolean isSynced() {
        return synced;
    }

    /** Total unread across the roster. */
    public static int totalUnread() {
        // The loop reads the volatile list once, so the sum comes from a single snapshot even if a
        // sync replaces it mid-loop.
        int total = 0;
        for (FriendEntry f : friends) {
            total += f.unread();
        }
        return total;
    }

    public static Popup peekPopup() {
        // Returns null on an empty queue and leaves the toast in place.
        return popups.peekFirst();
    }

    /**
     * Answer the front toast. Friend requests and config requests are answered
     * here directly; other kinds go to the resolver registered for them.
     *
     * @param accept true for the affirmative answer (accept, or yes)
     */
    public static void resolvePopup(boolean accept) {
        // The toast is taken off before it is answered, so calling again answers the next one in
        // line.
        Popup popup = popups.pollFirst();
        if (popup == null) {
            return;
        }
        if (popup.kind() == PopupKind.REQUEST) {
            // The null callback means the outcome of the reply is not reported anywhere.
            respond(popup.username(), accept, null);
        } else if (popup.kind() == PopupKind.CONFIG_REQUEST) {
            SharedPoolService.respond(popup.username(), accept);
        } else {
            // A kind with no registered resolver is still removed from the queue, just without any
            // action.
            BiConsumer<Popup, Boolean> resolver = resolvers.get(popup.kind());
            if (resolver != null) {
                resolver.accept(popup, accept);
            }
        }
    }

    /** The line of text a toast should show, already addressed to whoever. */
    public static String describe(Popup popup) {
        // For example, a CHESS_INVITE from Alex reads "Alex invites you to play Chess".
        return String.format(popup.kind().format, popup.username());
    }

    /** Let a section own the toasts it answers. The viewer code stays generic. */
    public static void registerResolver(PopupKind kind, BiConsumer<Popup, Boolean> resolver) {
        // A second registration for the same kind replaces the first.
        resolvers.put(kind, resolver);
    }

    /** Be told when someone's unread count goes up, with by how much. */
    public static void addUnreadListener(BiConsumer<String, Integer> listener) {
        unreadListeners.add(listener);
    }

    /** Raise a piece of news that arrived by a route other than the sync. */
    public static void pushPopup(Popup popup) {
        // Coalesce rather than stack: a toast of the same kind from the same
        // sender that is already queued is not queued again.
        boolean duplicate = popups.stream().anyMatch(p ->
                p.kind() == popup.kind() && p.username().equalsIgnoreCase(popup.username()));
        // For example, two MESSAGE toasts pushed for "Alex" and "alex" leave only the first
        // queued, since names compare ignoring case.
        if (!duplicate) {
            popups.addLast(popup);
        }
    }

    /** Take every queued toast of this kind whose sender matches off the queue. */
    public static void dropPopups(PopupKind kind, Predicate<String> predicate) {
        // Only toasts of the given kind are tested, so a predicate that matches a name leaves that
        // sender's other kinds queued.
        popups.removeIf(p -> p.kind() == kind && predicate.test(p.username()));
    }

    /** Drop the front toast without answering it. */
    public static void dismissPopup() {
        // No backend call is made; a dismissed REQUEST toast does not come back, because its
        // sender stays in knownIncoming until the request leaves the list.
        popups.pollFirst();
    }

    // --- actions -------------------------------------------------------------

    public static void request(String username, Consumer<String> onResult) {
        // A null body means actionBody found no signed-in user with a token, so the callback gets
        // the sign-in message and nothing is posted.
        JsonObject body = actionBody("request");
        if (body == null) {
            deliver(onResult, "Sign in first");
            return;
        }
        body.addProperty("username", username);
        send(body, onResult);
    }

    public static void respond(String username, boolean accept, Consumer<String> onResult) {
        JsonObject body = actionBody("respond");
        if (body == null) {
            deliver(onResult, "Sign in first");
            return;
        }
        body.addProperty("username", username);
        body.addProperty("accept", accept);
        send(body, onResult);
    }

    public static void remove(String username, Consumer<String> onResult) {
        JsonObject body = actionBody("remove");
        if (body == null) {
            deliver(onResult, "Sign in first");
            return;
        }
        body.addProperty("username", username);
        // The row vanishes at once even if the post fails; the next sync puts back whatever the
        // server still lists.
        removeLocally(username);
        send(body, onResult);
    }

    /**
     * Strike the friend and any outgoing request to them out of the in-memory
     * lists at once, so the row disappears before the next sync.
     */
    private static synchronized void removeLocally(String username) {
        // Matching ignores case, the same way the sync diffing does.
        friends = friends.stream()
                .filter(f -> !f.username().equalsIgnoreCase(username))
                .toList();
        outgoing = outgoing.stream()
                .filter(r -> !r.username().equalsIgnoreCase(username))
                .toList();
    }

    // --- sync ----------------------------------------------------------------

    private static void tick(Minecraft minecraft) {
        // Short-circuit order matters: while a sync is pending, ++ticks is never evaluated, so the
        // counter freezes instead of building up time.
        if (requestInFlight || ++ticks < INTERVAL_TICKS) {
            return;
        }
        // Reset before the sign-in check, so a signed-out client retries only once per interval.
        ticks = 0;
        JsonObject body = actionBody("state");
        if (body == null) {
            return; // not signed in
        }
        // Send the world we are in, so the server can tell each friend where we
        // are. Read here on the client thread, not on the request thread.
        ServerData server = minecraft.getCurrentServer();
        // Picks the multiplayer server address, the "Singleplayer" marker when a world is loaded
        // with no server, or null on the menus, where the field is left out.
        String address = server != null ? server.ip
                : (minecraft.level != null ? "Singleplayer" : null);
        if (address != null) {
            body.addProperty("server", address);
        }
        if (minecraft.player != null) {
            // Only sent while a player entity exists, meaning while in a world.
            body.addProperty("nick", minecraft.player.getScoreboardName());
        }
        // Set before posting so the next tick cannot start a second overlapping sync.
        requestInFlight = true;
        post(body).whenComplete((response, error) -> {
            // Cleared first, so any outcome, including errors and bad payloads, lets the next
            // interval sync again.
            requestInFlight = false;
            if (error != null) {
                EvoLog.warn(LogCategory.SOCIAL, POLL_FAILURE, error.toString());
                return;
            }
            // A null response comes from postTo when there is no endpoint, so nothing is logged.
            if (response == null) {
                return;
            }
            if (response.statusCode() != 200) {
                EvoLog.warn(LogCategory.SOCIAL, POLL_STATUS, response.statusCode());
                return;
            }
            try {
                // This runs on whatever thread completes the future, not the client thread.
                JsonObject state = JsonParser.parseString(response.body()).getAsJsonObject();
                applyState(state);
            } catch (Exception exception) {
                // Any parse problem is logged; friends, incoming and outgoing are kept as they
                // were, since applyState assigns them only at its very end.
                EvoLog.warn(LogCategory.SOCIAL, STATE_FAILURE, exception);
            }
        });
    }

    private static synchronized void applyState(JsonObject state) {
        List<FriendEntry> newFriends = new ArrayList<>();
        // A missing "friends" array makes this loop throw before any state has changed.
        for (JsonElement element : state.getAsJsonArray("friends")) {
            JsonObject entry = element.getAsJsonObject();
            newFriends.add(new FriendEntry(
                    stringOf(entry, "username"),
                    intOf(entry, "uid"),
                    stringOf(entry, "role"),
                    entry.has("online") && entry.get("online").getAsBoolean(),
                    stringOf(entry, "server"),
                    stringOf(entry, "nick"),
                    longOf(entry, "lastSeen"),
                    intOf(entry, "unread"),
                    booleanOf(entry, "sharing")));
        }

        // The same snapshot carries our own sharing state and pending game invites.
        InventoryShareService.applySelfState(booleanOf(state, "shareInventory"),
                booleanOf(state, "invWatched"));
        // Game invites arrive in the same response and are handed over as raw arrays.
        MiniGameService.applyInvites(
                state.getAsJsonArray("games"), state.getAsJsonArray("durak"));

        // requestsOf expects both arrays to be present.
        List<FriendRequest> newIncoming = requestsOf(state.getAsJsonArray("incoming"));
        List<FriendRequest> newOutgoing = requestsOf(state.getAsJsonArray("outgoing"));

        // Every incoming request not seen in the previous snapshot gets a toast.
        Set<String> nowIncoming = new HashSet<>();
        for (FriendRequest request : newIncoming) {
            // Keys are lowercased with Locale.ROOT so that name comparisons ignore case the same
            // way on every system locale.
            String key = request.username().toLowerCase(Locale.ROOT);
            nowIncoming.add(key);
            // For example, if the last snapshot held {"alex"} and this one holds Alex and Sam,
            // only Sam gets a REQUEST toast.
            if (!knownIncoming.contains(key)) {
                popups.addLast(new Popup(request.username(), request.uid(), PopupKind.REQUEST));
            }
        }
        // Replaced, not merged, so a request that is withdrawn and later sent again is treated as
        // new and toasts again.
        knownIncoming.clear();
        knownIncoming.addAll(nowIncoming);

        // A request that left the list without us answering it was cancelled;
        // its toast must not stay answerable.
        popups.removeIf(p -> p.kind() == PopupKind.REQUEST
                && !nowIncoming.contains(p.username().toLowerCase(Locale.ROOT)));

        // Someone we had an outgoing request to who is now a new friend
        // accepted it.
        Set<String> nowFriends = new HashSet<>();
        // Built from the friends list that is still in place, which means the previous snapshot.
        for (FriendEntry f : friends) {
            nowFriends.add(f.username().toLowerCase(Locale.ROOT));
        }
        for (FriendEntry f : newFriends) {
            String key = f.username().toLowerCase(Locale.ROOT);
            // For example, Sam was in knownOutgoing and now shows up among the friends while
            // absent from the old list, so an ACCEPTED toast is queued for Sam.
            if (!nowFriends.contains(key) && knownOutgoing.contains(key)) {
                popups.addLast(new Popup(f.username(), f.uid(), PopupKind.ACCEPTED));
            }
        }
        // Rebuilt from this snapshot, so the next comparison only looks at requests that are still
        // pending.
        knownOutgoing.clear();
        for (FriendRequest request : newOutgoing) {
            knownOutgoing.add(request.username().toLowerCase(Locale.ROOT));
        }

        // Unread per friend. Only fire when it rose against what we last saw,
        // and never on the first sync, which only seeds the counts.
        for (FriendEntry f : newFriends) {
            // A friend missing from the last snapshot counts as 0 unread before.
            String key = f.username().toLowerCase(Locale.ROOT);
            int before = knownUnread.getOrDefault(key, 0);
            if (!unreadSeeded || f.unread() <= before) {
                continue;
            }
            // For example, before 2 and now 5 gives arrived 3; a drop from 5 to 2, as when a
            // thread is read, fires nothing.
            int arrived = f.unread() - before;
            // Listeners are called on the completion thread while applyState still holds the class
            // lock.
            for (BiConsumer<String, Integer> listener : unreadListeners) {
                listener.accept(f.username(), arrived);
            }
            // No toast if one is already waiting for this same friend.
            boolean alreadyQueued = popups.stream().anyMatch(p ->
                    p.kind() == PopupKind.MESSAGE && p.username().equalsIgnoreCase(f.username()));
            // At most one MESSAGE toast is queued per friend, however many syncs bring more
            // unread.
            if (!alreadyQueued) {
                popups.addLast(new Popup(f.username(), f.uid(), PopupKind.MESSAGE));
            }
        }
        // Holds only current friends, so a friend removed and added again starts from 0.
        knownUnread.clear();
        for (FriendEntry f : newFriends) {
            knownUnread.put(f.username().toLowerCase(Locale.ROOT), f.unread());
        }
        unreadSeeded = true;

        // Published only after all the diffing, so readers never see a list that is halfway built.
        friends = List.copyOf(newFriends);
        incoming = List.copyOf(newIncoming);
        outgoing = List.copyOf(newOutgoing);
        synced = true;
    }

    /**
     * A null or missing array throws here, which sends the whole sync into the logged parse
     * failure.
     */
    private static List<FriendRequest> requestsOf(JsonArray array) {
        List<FriendRequest> out = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject entry = element.getAsJsonObject();
            out.add(new FriendRequest(stringOf(entry, "username"), intOf(entry, "uid")));
        }
        return out;
    }

    // --- internals -----------------------------------------------------------

    private static void send(JsonObject body, Consumer<String> onResult) {
        // Result callback for request, respond and remove: null on success, otherwise a short
        // readable error.
        post(body).whenComplete((response, error) -> {
            // Both a thrown error and a missing endpoint are shown to the player as a network
            // error.
            if (error != null || response == null) {
                deliver(onResult, "Network error");
                return;
            }
            if (response.statusCode() == 200) {
                deliver(onResult, null);
                // A successful action forces a sync on the next tick, so the lists catch up with
                // what changed.
                refreshNow();
                return;
            }
            // Any status other than 200 is turned into words from the body's error code.
            deliver(onResult, describeError(response.body()));
        });
    }

    /** The next sync should happen now, not in however long is left of the timer. */
    private static void refreshNow() {
        // The next tick's ++ticks takes this to 101, past the interval, so a sync runs then,
        // unless one is already pending.
        ticks = INTERVAL_TICKS;
    }

    /** Map a backend error code to words a player will actually read. */
    public static String describeError(String body) {
        // Both a body that is not a JSON object and a missing "error" field lead to the generic
        // default message.
        String code = "";
        try {
            code = stringOf(JsonParser.parseString(body).getAsJsonObject(), "error");
        } catch (Exception ignored) {
            // Not a JSON object; fall through to the generic message.
        }
        // For example, {"error":"self"} gives "That's you", while an unknown code or plain text
        // gives "Something went wrong".
        return switch (code == null ? "" : code) {
            case "not_found" -> "Player not found";
            case "self" -> "That's you";
            case "already_friends" -> "Already friends";
            case "already_requested" -> "Request already sent";
            case "bad_username" -> "Invalid username";
            case "not_friends" -> "Only friends can do that";
            case "sharing_off" -> "Inventory sharing is off";
            case "bad_data" -> "Inventory too large";
            case "stale" -> "The table has moved on";
            case "illegal" -> "That card can't be played";
            case "unauthorized" -> "Sign in first";
            default -> "Something went wrong";
        };
    }

    /**
     * Callers may pass null for fire-and-forget actions; in that case nothing is scheduled.
     */
    static void deliver(Consumer<String> onResult, String message) {
        if (onResult == null) {
            return;
        }
        // Hand the result to the client thread, which owns the screens.
        Minecraft.getInstance().execute(() -> onResult.accept(message));
    }

    /**
     * Returns null unless the user is authorized and holds a token; every caller treats null as
     * signed out.
     */
    public static JsonObject actionBody(String action) {
        EvoUser user = AuthService.user();
        if (!AuthService.isAuthorized() || user == null || user.token() == null) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", user.token());
        body.addProperty("action", action);
        return body;
    }

    /**
     * Used both for the sync and for friend actions.
     */
    public static CompletableFuture<HttpResponse<String>> post(JsonObject body) {
        return postTo("friends", body);
    }

    private static CompletableFuture<HttpResponse<String>> postTo(String key, JsonObject body) {
        // The key chooses which endpoint string SecureStrings supplies; a null result means that
        // call cannot be made.
        String endpoint = SecureStrings.get(key);
        if (endpoint == null) {
            // An already completed future holding null lets every caller handle a missing endpoint
            // the same way it handles an empty response.
            return CompletableFuture.completedFuture(null);
        }
        // The body is sent as UTF-8 JSON, so names and message text outside ASCII survive.
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // The returned future completes on a thread that is not the client thread, which is why
        // callers go through deliver or deliverList.
        return ApiClient.sendAsync(HTTP, request);
    }

    // --- direct messages -------------------------------------------------------

    /**
     * Fetch the whole conversation with one friend. The callback is delivered
     * on the client thread, and gets null when not signed in or when the
     * request failed.
     */
    public static void thread(String username, Consumer<List<ChatMessage>> onResult) {
        // When signed out, the callback still runs, with null, on the client thread.
        JsonObject body = actionBody("thread");
        if (body == null) {
            deliverList(onResult, null);
            return;
        }
        body.addProperty("username", username);
        // Threads go to the "messages" endpoint instead of "friends".
        postTo("messages", body).whenComplete((response, error) -> {
            List<ChatMessage> messages = null;
            // A failed request, a missing endpoint, a non-200 status and a parse failure all leave
            // messages null, which the caller reads as failure.
            if (error == null && response != null && response.statusCode() == 200) {
                try {
                    List<ChatMessage> parsed = new ArrayList<>();
                    for (JsonElement element : JsonParser.parseString(response.body())
                            .getAsJsonObject().getAsJsonArray("messages")) {
                        JsonObject entry = element.getAsJsonObject();
                        // A line is marked as mine only when "from" is exactly "me"; a missing or
                        // null "at" becomes 0.
                        parsed.add(new ChatMessage("me".equals(stringOf(entry, "from")),
                                stringOf(entry, "text"),
                                entry.has("at") && !entry.get("at").isJsonNull()
                                        ? entry.get("at").getAsLong() : 0L));
                    }
                    messages = parsed;
                } catch (Exception exception) {
                    EvoLog.warn(LogCategory.SOCIAL, MESSAGES_FAILURE, exception);
                }
            }
            // The list arrives already complete, or as null; it is never partly filled.
            deliverList(onResult, messages);
        });
    }

    /** Send a line. The callback gets an error message, or null on success. */
    public static void sendMessage(String username, String text, Consumer<String> onResult) {
        // Unlike the friend actions, a successful send does not force an early sync.
        JsonObject body = actionBody("send");
        if (body == null) {
            deliver(onResult, "Sign in first");
            return;
        }
        body.addProperty("username", username);
        body.addProperty("text", text);
        postTo("messages", body).whenComplete((response, error) -> {
            // A status other than 200 is described through the body's error code, while a thrown
            // error or missing endpoint reports a network error.
            if (error == null && response != null) {
                if (response.statusCode() == 200) {
                    deliver(onResult, null);
                } else {
                    deliver(onResult, describeError(response.body()));
                }
            } else {
                deliver(onResult, "Network error");
            }
        });
    }

    /** Deliver a parsed thread on the client thread. Null means "failed". */
    private static void deliverList(Consumer<List<ChatMessage>> onResult,
                                    List<ChatMessage> messages) {
        // A null callback skips the hop to the client thread entirely.
        if (onResult == null) {
            return;
        }
        // Already parsed, off a network thread — only the delivery needs to be
        // on the one that may touch widgets.
        Minecraft.getInstance().execute(() -> onResult.accept(messages));
    }

    /**
     * Both a missing key and a JSON null give null; other values go through getAsString, which
     * throws on an object or array.
     */
    static String stringOf(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : null;
    }

    /**
     * A missing or null number reads as 0.
     */
    private static int intOf(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsInt() : 0;
    }

    /**
     * A missing or null flag reads as false.
     */
    static boolean booleanOf(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull()
                && object.get(key).getAsBoolean();
    }

    /**
     * A missing or null number reads as 0, the same default used for lastSeen and message times.
     */
    static long longOf(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsLong() : 0L;
    }
}
