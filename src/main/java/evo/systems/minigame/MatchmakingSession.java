/*
 * Waits for a match of one kind by polling the server: tick counts frames and, every POLL_TICKS
 * ticks with no request outstanding, posts a seek flagged with whether any seek has succeeded yet.
 * The reply handler may run off the client thread, so shared fields are volatile and the parsed
 * reply is handed to the client thread. There accept records the waiting count and, once the reply
 * carries a match view with an id, builds a remote session and passes it to MiniGameService.
 * Repeated failures close the session; leave withdraws from the queue.
 */
package evo.systems.minigame;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.social.SocialService;

import net.minecraft.client.Minecraft;

/**
 * The seek client for one game kind: posts a seek request on a throttle until the
 * server answers with a match, then hands the match to {@link MiniGameService}.
 */
public final class MatchmakingSession implements GameSession<GameView, Object> {

    /** Failure log formats. */
    private static final String REQUEST_FAILURE = "mini game seek request failed: {}";
    private static final String STATUS_FAILURE = "mini game seek rejected with status {}";
    private static final String PARSE_FAILURE = "mini game seek response parse failed";
    private static final String OP_SEEK = "seek";
    private static final String OP_UNSEEK = "unseek";
    private static final String KEY_FRESH = "fresh";
    private static final String KEY_WAITING = "waiting";
    private static final int HTTP_OK = 200;

    /** Ticks between polls. */
    private static final int POLL_TICKS = 20;
    /** After this many failed polls the session closes rather than spinning. */
    private static final int MAX_FAILURES = 15;

    private final GameKind kind;
    private volatile Stage stage = Stage.WAITING;
    private volatile int waiting;
    private volatile boolean inFlight;
    /** True until the first successful seek. */
    private volatile boolean fresh = true;
    private volatile int failures;
    /**
     * Starts at POLL_TICKS so the first tick polls at once instead of waiting a full interval.
     */
    private int ticks = POLL_TICKS;

    public MatchmakingSession(GameKind kind) {
        this.kind = kind;
    }

    /** How many players are currently searching this game, for the waiting screen. */
    public int waitingPlayers() {
        return waiting;
    }

    @Override
    public GameKind kind() {
        return kind;
    }

    @Override
    public Stage stage() {
        return stage;
    }

    /** Never a live game view. */
    @Override
    public GameView view() {
        return null;
    }

    @Override
    public String opponentName() {
        return null;
    }

    @Override
    public boolean opponentBot() {
        return false;
    }

    @Override
    public boolean rematchRequested() {
        return false;
    }

    @Override
    public boolean opponentWantsRematch() {
        return false;
    }

    @Override
    public boolean busy() {
        return inFlight;
    }

    @Override
    public void submit(Object move) {
        // No match yet — there is nothing to move. Ignoring (rather than throwing) keeps
        // a stray tap against a waiting game from crashing the screen.
    }

    @Override
    public void rematch() {
        // Nothing to rematch while seeking.
    }

    @Override
    public void tick(boolean fullscreen) {
        // One seek is outstanding at a time; while a reply is pending the tick counter does not
        // advance either.
        if (stage != Stage.WAITING || inFlight) {
            return;
        }
        if (++ticks < POLL_TICKS) {
            return;
        }
        ticks = 0;
        JsonObject body = RemoteGameSession.request(kind, OP_SEEK);
        if (body == null) {
            stage = Stage.CLOSED;
            return;
        }
        // fresh stays true until a seek gets a 200 reply, so a retried first request still sends
        // true.
        body.addProperty(KEY_FRESH, fresh);
        inFlight = true;
        SocialService.post(body).whenComplete((response, throwable) -> {
            try {
                if (throwable != null || response == null) {
                    EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, String.valueOf(throwable));
                    fail();
                    return;
                }
                if (response.statusCode() != HTTP_OK) {
                    EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, response.statusCode());
                    fail();
                    return;
                }
                // The failure count resets only on a 200 reply; a parse error after this point is
                // logged but never counted toward MAX_FAILURES.
                fresh = false;
                failures = 0;
                JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
                // HttpClient handlers run on worker threads and the view flips only
                // between frames.
                Minecraft.getInstance().execute(() -> accept(reply));
            } catch (RuntimeException e) {
                EvoLog.warn(LogCategory.SOCIAL, PARSE_FAILURE, e);
            } finally {
                // Cleared in finally so every path, a thrown parse error included, lets the next
                // tick poll again; accept may still be queued on the client thread at this point.
                inFlight = false;
            }
        });
    }

    @Override
    public void leave() {
        // Only a session still waiting sends unseek; leaving one that already matched or closed
        // just marks it closed.
        boolean pending = stage == Stage.WAITING;
        stage = Stage.CLOSED;
        if (!pending) {
            return;
        }
        // Step out of the queue; fire-and-forget.
        JsonObject body = RemoteGameSession.request(kind, OP_UNSEEK);
        if (body == null) {
            return;
        }
        SocialService.post(body).whenComplete((response, throwable) -> {
            if (throwable != null) {
                EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, throwable.toString());
            }
        });
    }

    /** Adopts a poll reply: the waiting count, and a match to play if one was found. */
    private void accept(JsonObject reply) {
        if (stage != Stage.WAITING) {
            return; // dismissed while the poll was airborne
        }
        JsonElement count = reply.get(KEY_WAITING);
        if (count != null && count.isJsonPrimitive()) {
            // waiting keeps its previous value when the reply omits the count or sends a
            // non-primitive.
            waiting = count.getAsInt();
        }
        JsonElement rawView = reply.get("view");
        if (rawView == null || !rawView.isJsonObject()) {
            return; // still searching
        }
        JsonObject view = rawView.getAsJsonObject();
        String id = RemoteGameSession.stringOf(view, "id");
        if (id == null) {
            return; // no match id, nothing to play on
        }
        // Stage leaves WAITING before the match is built, so any later queued reply is ignored by
        // the check above.
        stage = Stage.PLAYING;
        // A missing or unknown kind falls back to DURAK through fromWire; the cast holds because
        // GameKind.remote always builds a RemoteGameSession. The same reply then seeds the match's
        // first state.
        RemoteGameSession<?, ?> match = (RemoteGameSession<?, ?>) GameKind.fromWire(RemoteGameSession.stringOf(view, "kind"))
                .remote(id, RemoteGameSession.stringOf(view, "opp"));
        match.applyResponse(reply);
        MiniGameService.matched(this, match);
    }

    /** A run of failed polls ends the search. */
    private void fail() {
        // Counts consecutive failures, since a 200 reply resets them: with MAX_FAILURES 15 and
        // POLL_TICKS 20, fifteen failed polls in a row, about 300 ticks plus reply time, close the
        // search.
        if (++failures >= MAX_FAILURES) {
            stage = Stage.CLOSED;
        }
    }
}
