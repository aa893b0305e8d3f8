/*
 * Holds the client's mini-game state in static fields: one current game session, the pending
 * invite list, and a cache of leaderboards for each kind. Every session change goes through
 * replace, which leaves the session it displaces. Async HTTP callbacks from SocialService.post
 * move back onto the client thread with Minecraft.execute before they swap sessions or call
 * failure consumers. initialize must run first: it hooks tick, which opens the table when asked
 * and ticks the session, and it registers the invite-popup resolvers. Leaderboards refresh lazily
 * when they are read, with at most one fetch per kind at a time.
 */
package evo.systems.minigame;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.misc.MiniGamesModule;
import evo.systems.client.screens.menu.games.MiniGamesScreen;
import evo.systems.social.SocialService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Client entry point for the mini-games: owns the active session, the invite popups and the
 * cached leaderboards.
 */
public final class MiniGameService {

    /** Request operations and keys sent to the mini-game routes. */
    private static final String OP_INVITE = "invite";
    private static final String OP_RESPOND = "respond";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ACCEPT = "accept";

    /** User-facing failure copy shared by the async error paths. */
    private static final String NOT_SIGNED_IN = "Sign in first";
    private static final String INVITE_GONE = "That invite has expired";

    private static final String REQUEST_FAILURE = "mini game {} request failed: {}";
    private static final String INVITES_FAILURE = "mini game invites parse failed";

    public record Invite(String id, String username, GameKind kind) {}

    /**
     * Written by replace and matched and read every tick. Because it is volatile, a swap made from
     * a network callback is visible to the client thread.
     */
    private static volatile GameSession<?, ?> session;
    /**
     * Always replaced whole with an immutable list and never mutated in place, so readers iterate
     * a consistent snapshot.
     */
    private static volatile List<Invite> invites = List.of();
    /**
     * Set by requestOpen and cleared by tick only once no screen is shown. A request made while
     * another screen is open waits until that screen closes.
     */
    private static volatile boolean openRequested;
    private static volatile GameKind requestedTab;
    /**
     * Holds the invite ids seen in the last applyInvites call, which decides which invites are new
     * enough to toast. A plain HashSet, so every access synchronizes on the set itself.
     */
    private static final Set<String> knownInvites = new HashSet<>();

    /**
     * Minimum gap between leaderboard fetches for one kind: 30 seconds.
     */
    private static final long LEADERS_TTL_MS = 30_000;

    private static final String OP_LEADERS = "leaders";
    private static final String LEADERS_FAILURE = "mini game leaderboard failed: {}";
    private static final int HTTP_OK = 200;

    /** Leaderboard JSON keys, shared by the parser and the private row reader. */
    private static final String KEY_TOP = "top";
    private static final String KEY_ME = "me";
    private static final String KEY_RATING = "r";

    private static final String KEY_PROVISIONAL = "prov";
    private static final String KEY_GAMES = "games";
    private static final String KEY_WINS = "wins";
    private static final String KEY_LOSSES = "losses";
    private static final String KEY_DRAWS = "draws";
    private static final String KEY_RANK = "rank";

    private static final Map<GameKind, Leaderboard> boards = new ConcurrentHashMap<>();

    /**
     * Stamped when a fetch starts, not when it succeeds, so a failed fetch also waits out the full
     * TTL before it retries.
     */
    private static final Map<GameKind, Long> boardsFetchedAt = new ConcurrentHashMap<>();
    /**
     * add returns false while a fetch for that kind is pending, which gates fetching to one
     * request per kind.
     */
    private static final Set<GameKind> boardsInFlight = ConcurrentHashMap.newKeySet();

    private MiniGameService() { }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        // Registers one resolver per kind, so accepting or declining a popup reaches resolveInvite
        // with that popup's kind.
        for (GameKind kind : GameKind.values())
            SocialService.registerResolver(kind.popup(),
                    (popup, accept) -> resolveInvite(popup.username(), kind, accept));
    }

    public static GameSession<?, ?> session() { return session; }
    public static List<Invite> invites() { return invites; }

    /**
     * Read-once: the tab is returned a single time and then cleared. Returns null when nothing was
     * requested.
     */
    public static GameKind consumeRequestedTab() {
        var kind = requestedTab;
        requestedTab = null;
        return kind;
    }

    public static void openTable() {
        var client = Minecraft.getInstance();
        // Does nothing if the table is already showing, which avoids stacking it. Otherwise the
        // current screen becomes the new screen's parent.
        if (client.gui.screen() instanceof MiniGamesScreen)
            return;
        client.gui.setScreen(new MiniGamesScreen(client.gui.screen()));
    }

    /**
     * Only flags the request; tick performs the open later on the client thread.
     */
    public static void requestOpen(GameKind kind) {
        requestedTab = kind;
        openRequested = true;
    }

    public static void startBotGame(GameKind kind) { replace(kind.local()); }

    public static void startSearch(GameKind kind) { replace(new MatchmakingSession(kind)); }

    public static void leave() {
        var current = session;
        // Force a fresh leaderboard read for the kind of the game being left.
        if (current != null) boardsFetchedAt.remove(current.kind());
        // Leaves the current session and clears it.
        replace(null);
    }

    /** The cached leaderboard, refreshing in the background once it is stale — never blocking. */
    public static Leaderboard leaderboard(GameKind kind) {
        // A kind never fetched defaults to 0, so its first read always triggers a fetch. Example:
        // fetched at t=0 and read at t=20000 gives 20000, not over 30000, so the cache is served.
        long fetchedAt = boardsFetchedAt.getOrDefault(kind, 0L);
        if (System.currentTimeMillis() - fetchedAt > LEADERS_TTL_MS && boardsInFlight.add(kind)) {
            boardsFetchedAt.put(kind, System.currentTimeMillis());
            fetchLeaderboard(kind);
        }
        // Null until the first successful fetch. A stale board is returned while the refresh runs.
        return boards.get(kind);
    }

    private static void fetchLeaderboard(GameKind kind) {
        var request = RemoteGameSession.request(kind, OP_LEADERS);
        // A null request is the same case that invite reports as not signed in. Clearing the
        // in-flight mark lets a later read try again once the TTL passes.
        if (request == null) {
            boardsInFlight.remove(kind);
            return;
        }
        SocialService.post(request).whenComplete((response, error) -> {
            try {
                // A transport error logs the error, and a non-200 response logs its status code.
                // Either way the previous board stays cached.
                if (error != null || response == null || response.statusCode() != HTTP_OK) {
                    EvoLog.warn(LogCategory.SOCIAL, LEADERS_FAILURE,
                            error != null ? error.toString()
                                    : response == null ? "" : response.statusCode());
                    return;
                }
                var body = JsonParser.parseString(response.body()).getAsJsonObject();
                var top = new ArrayList<Leaderboard.Row>();
                // Ranks for the top rows come from their order: the first entry gets rank 1, the
                // second rank 2.
                for (var entry : body.getAsJsonArray(KEY_TOP))
                    top.add(row(entry.getAsJsonObject(), top.size() + 1));
                // The player's own row carries an explicit rank because it may fall outside the
                // top list. A missing "me" object yields a null row.
                var me = body.getAsJsonObject(KEY_ME);
                boards.put(kind, new Leaderboard(kind, List.copyOf(top),
                        me == null ? null : row(me, me.get(KEY_RANK).getAsInt())));
            } catch (RuntimeException e) {
                EvoLog.warn(LogCategory.SOCIAL, LEADERS_FAILURE, e.toString());
            } finally {
                boardsInFlight.remove(kind);
            }
        });
    }

    /**
     * Every field is required. A missing key makes get return null and the read throw, which
     * fetchLeaderboard catches.
     */
    private static Leaderboard.Row row(JsonObject object, int rank) {
        return new Leaderboard.Row(object.get("username").getAsString(),
                object.get(KEY_RATING).getAsInt(),
                object.get(KEY_PROVISIONAL).getAsBoolean(),
                object.get(KEY_GAMES).getAsInt(), object.get(KEY_WINS).getAsInt(),
                object.get(KEY_LOSSES).getAsInt(), object.get(KEY_DRAWS).getAsInt(),
                rank);
    }

    /** A match only lands if its search is still the current session; otherwise it is left. */
    static void matched(MatchmakingSession searching, GameSession<?, ?> match) {
        // Compared by identity: if the player cancelled or started another session meanwhile, the
        // match is left at once.
        if (session != searching) { match.leave(); return; }
        session = match;
        // Opens the table for the match only when it is not already showing.
        if (!(Minecraft.getInstance().gui.screen() instanceof MiniGamesScreen))
            requestOpen(match.kind());
    }

    public static void invite(GameKind kind, String name, Consumer<String> onFailure) {
        var request = RemoteGameSession.request(kind, OP_INVITE);
        if (request == null) {
            deliver(onFailure, NOT_SIGNED_IN);
            return;
        }
        request.addProperty(KEY_USERNAME, name);
        SocialService.post(request).whenComplete((response, error) -> {
            String failure = null;
            JsonObject body = null;
            // A transport failure gets the generic description, and a non-200 response passes its
            // body to describeError. A 200 reply with no view id also counts as a failure.
            if (error != null || response == null) failure = SocialService.describeError("");
            else if (response.statusCode() != HTTP_OK) failure = SocialService.describeError(response.body());
            else {
                body = parse(response.body());
                if (viewId(body) == null) failure = SocialService.describeError("");
            }
            if (failure != null) {
                // Only transport failures are logged; HTTP-level failures go only to the consumer.
                if (error != null || response == null)
                    EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, OP_INVITE, String.valueOf(error));
                deliver(onFailure, failure);
                return;
            }
            JsonObject view = body;
            // The session is built and swapped on the client thread, which keeps replace off the
            // network callback thread.
            Minecraft.getInstance().execute(() -> {
                String id = viewId(view);
                GameSession<?, ?> remote = kind.remote(id, name);
                ((RemoteGameSession) remote).applyResponse(view);
                replace(remote);
            });
        });
    }

    public static void accept(Invite invite, Consumer<String> onFailure) { respond(invite, true, onFailure); }
    /**
     * Passes a null consumer, so a failed decline is silent.
     */
    public static void decline(Invite invite) { respond(invite, false, null); }

    public static void applyInvites(JsonArray pending, JsonArray durakInvites) {
        var received = new ArrayList<Invite>();
        try {
            // Reads pending when it is present and falls back to the Durak invites otherwise.
            var source = pending != null ? pending : durakInvites;
            if (source != null) {
                for (var entry : source) {
                    var object = entry.getAsJsonObject();
                    String kind = RemoteGameSession.stringOf(object, "kind");
                    received.add(new Invite(object.get("id").getAsString(),
                            object.get(KEY_USERNAME).getAsString(), GameKind.fromWire(kind)));
                }
            }
        } catch (RuntimeException e) {
            // A parse failure returns before knownInvites, the popups or invites are touched, so
            // the previous state stays intact.
            EvoLog.warn(LogCategory.SOCIAL, INVITES_FAILURE, e);
            return;
        }
        var current = new HashSet<String>();
        // Read once per call, so all invites in this batch follow the same popup setting.
        boolean popups = MiniGamesModule.INSTANCE.isActive()
                && MiniGamesModule.INSTANCE.showsInvitePopups();
        synchronized (knownInvites) {
            for (var invite : received) {
                current.add(invite.id());
                // A newly seen invite toasts once, and only while the module is active and
                // shows invite popups.
                if (popups && !knownInvites.contains(invite.id()))
                    SocialService.pushPopup(new SocialService.Popup(invite.username(), 0, invite.kind().popup()));
            }
            // Replaced by the current ids, so an invite that disappears and later returns toasts
            // again.
            knownInvites.clear();
            knownInvites.addAll(current);
        }
        // Drop each kind's popups whose invite is no longer in the received list.
        for (GameKind kind : GameKind.values()) {
            var still = new HashSet<String>();
            for (Invite invite : received)
                if (invite.kind() == kind) still.add(invite.username().toLowerCase(Locale.ROOT));
            SocialService.dropPopups(kind.popup(),
                    name -> !still.contains(name.toLowerCase(Locale.ROOT)));
        }
        // Published last, after the popups are reconciled.
        invites = List.copyOf(received);
    }

    /**
     * Accept/decline through {@link #invites}, so an already-answered invite is simply
     * not there and never sends a duplicate.
     */
    private static void resolveInvite(String username, GameKind kind, boolean accept) {
        Invite invite = null;
        for (var known : invites)
            if (known.kind() == kind && known.username().equalsIgnoreCase(username))
                invite = known;
        // No match means the invite was already answered or withdrawn, so nothing is sent.
        if (invite == null) return;
        if (accept) {
            accept(invite, null);
            // Accepting from a popup also asks the table to open on that game's tab.
            requestOpen(kind);
        } else {
            decline(invite);
        }
    }

    private static void respond(Invite invite, boolean accept, Consumer<String> onFailure) {
        var request = RemoteGameSession.request(invite.kind(), OP_RESPOND);
        if (request == null) {
            deliver(onFailure, NOT_SIGNED_IN);
            return;
        }
        request.addProperty("id", invite.id());
        request.addProperty(KEY_ACCEPT, accept);
        // Removed before posting, so a repeated resolve finds nothing. The invite stays out of the
        // list even if the request fails, until applyInvites publishes a new list.
        invites = invites.stream().filter(other -> !other.id().equals(invite.id())).toList();
        SocialService.post(request).whenComplete((response, error) -> {
            String failure = null;
            JsonObject body = null;
            if (error != null || response == null) failure = SocialService.describeError("");
            else if (response.statusCode() != HTTP_OK) failure = INVITE_GONE;
            else if (accept) body = parse(response.body());
            if (failure != null) {
                if (error != null || response == null)
                    EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, OP_RESPOND, String.valueOf(error));
                deliver(onFailure, failure);
                return;
            }
            if (!accept) return;
            JsonObject view = body;
            Minecraft.getInstance().execute(() -> {
                // The new remote session takes the invite id and the inviter's name.
                GameSession<?, ?> remote = invite.kind().remote(invite.id(), invite.username());
                ((RemoteGameSession) remote).applyResponse(view);
                replace(remote);
            });
        });
    }

    private static void replace(GameSession<?, ?> next) {
        var previous = session;
        session = next;
        // The identity check keeps replace(session) from leaving the session it is installing. The
        // old session is left only after the new one is assigned.
        if (previous != null && previous != next)
            previous.leave();
    }

    private static void tick() {
        var client = Minecraft.getInstance();
        // Opens the table only when no screen is showing, so an explicit screen the player opened
        // is never replaced.
        if (openRequested && client.gui.screen() == null) {
            openRequested = false;
            openTable();
        }
        var current = session;
        // Tells the session whether the table screen is the one currently shown.
        if (current != null) current.tick(client.gui.screen() instanceof MiniGamesScreen);
    }

    private static JsonObject parse(String body) {
        try {
            // Bad JSON yields an empty object instead of an exception. viewId then returns null,
            // which invite reports as a failure.
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            EvoLog.warn(LogCategory.SOCIAL, INVITES_FAILURE, e);
            return new JsonObject();
        }
    }

    private static String viewId(JsonObject body) {
        var view = body.get("view");
        // Null when "view" is absent or is not a JSON object.
        return view != null && view.isJsonObject()
                ? RemoteGameSession.stringOf(view.getAsJsonObject(), "id") : null;
    }

    private static void deliver(Consumer<String> onFailure, String message) {
        // Runs on the client thread. A null consumer makes the failure a no-op.
        if (onFailure != null)
            Minecraft.getInstance().execute(() -> onFailure.accept(message));
    }
}
