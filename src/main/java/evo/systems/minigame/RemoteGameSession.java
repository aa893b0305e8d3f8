/*
 * Mirrors a two-player match whose rules run on the server. Every request goes out as a social
 * action post carrying an op, the game kind and the match id. Each reply is parsed on the HTTP
 * completion thread and then handed to the game thread, where apply rebuilds the stage, opponent,
 * rating, rematch flags and the codec-parsed view. tick drives polling at a focused or idle pace,
 * submit and rematch send user actions, and leave closes locally and posts once without waiting.
 * The inFlight flag is set by send and cleared once the reply is handled, so at most one tracked
 * request is outstanding; the shared fields are volatile because both threads write them.
 */
package evo.systems.minigame;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.social.SocialService;

import java.net.http.HttpResponse;

import net.minecraft.client.Minecraft;

/**
 * A session whose referee lives on the server, driven by social action posts
 * with {@code action:"game"}. Every reply, including each poll, carries a
 * public view, which {@link #apply} folds in on the game thread. Moves are
 * only sent from here; the resulting state always comes back from the server.
 */
public final class RemoteGameSession<V extends GameView, M> implements GameSession<V, M> {

    /**
     * REQUEST_FAILURE and STATUS_FAILURE take the op name and then the error text or HTTP status;
     * PARSE_FAILURE takes the op, with the exception passed after it.
     */
    private static final String REQUEST_FAILURE = "mini game {} request failed: {}";
    private static final String STATUS_FAILURE = "mini game {} rejected with status {}";
    private static final String PARSE_FAILURE = "mini game {} response parse failed";

    /** Action name on the social relay. */
    static final String ACTION = "game";
    /** Request envelope and view keys. */
    static final String KEY_OP = "op";
    static final String KEY_ID = "id";
    static final String KEY_GAME_KIND = "game";
    static final String KEY_VIEW = "view";
    static final String KEY_KIND = "kind";
    static final String KEY_OPPONENT = "opp";

    /**
     * Values for KEY_OP; each one gets its own body from request, and the same string labels that
     * op's log lines.
     */
    private static final String OP_POLL = "poll";
    private static final String OP_MOVE = "move";
    private static final String OP_REMATCH = "rematch";
    private static final String OP_LEAVE = "leave";

    /**
     * Keys read from the server's view object in apply and ratingOf; KEY_VERSION and KEY_MOVE are
     * also written into move requests.
     */
    private static final String KEY_VERSION = "v";
    private static final String KEY_MOVE = "move";
    private static final String KEY_STATUS = "status";
    private static final String KEY_WINS = "w";
    private static final String KEY_REMATCH = "rm";
    private static final String KEY_LEFT = "left";
    private static final String KEY_TURN_MS = "tm";
    private static final String KEY_OUTCOME = "out";
    private static final String KEY_STATE = "game";
    private static final String KEY_RATINGS = "rt";
    private static final String KEY_PROVISIONAL = "pv";
    private static final String KEY_DELTAS = "dr";

    /**
     * Compared in apply: any status other than active closes the session once game state is
     * present, unless the outcome is OPPONENT_LEFT.
     */
    private static final String STATUS_PENDING = "pending";
    private static final String STATUS_ACTIVE = "active";
    private static final String OUT_DECLINED = "declined";

    /**
     * Replies with 200, 409 or 400 are all parsed for a view; 404 closes the match, and any other
     * status counts as a failure.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_CONFLICT = 409;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_NOT_FOUND = 404;

    /** Poll interval in ticks on the fast beat. */
    private static final int POLL_TICKS = 10;
    /** Poll interval in ticks on the slow beat. */
    private static final int IDLE_POLL_TICKS = 40;
    /** After this many consecutive request failures the match is shown closed. */
    private static final int MAX_POLL_FAILURES = 30;
    /** Extra polls after OPPONENT_LEFT while waiting for the rating delta. */
    private static final int MAX_SETTLE_POLLS = 6;

    private final GameKind kind;
    private final MoveCodec<V, M> codec;
    private final String id;
    /**
     * Starts from the constructor argument and is replaced whenever a view carries an opp string.
     */
    private volatile String opponent;
    /**
     * Written by apply on the game thread and by handle and failPoll on the HTTP completion
     * thread, hence volatile; it stays WAITING until a view with game state arrives.
     */
    private volatile GameSession.Stage stage = GameSession.Stage.WAITING;
    /**
     * Null until the first view with game state is parsed; submit and rematch do nothing while it
     * is null.
     */
    private volatile V view;
    private volatile Rating rating;
    private volatile boolean declined;
    private volatile boolean rematchRequested;
    private volatile boolean opponentRematch;
    /**
     * True from send until its reply has been handled, so tick and submit skip while a request is
     * outstanding; leave never sets it.
     */
    private volatile boolean inFlight;
    /**
     * Counts consecutive failures and is reset to zero whenever a reply body parses.
     */
    private volatile int pollFailures;
    /**
     * Touched only by tick: ticks counts toward the next poll, and settlePolls counts polls made
     * after the opponent left.
     */
    private int ticks;
    private int settlePolls;

    public RemoteGameSession(GameKind kind, MoveCodec<V, M> codec, String id, String opponent) {
        this.kind = kind;
        this.codec = codec;
        this.id = id;
        this.opponent = opponent;
    }

    public String id() {
        return id;
    }

    /** {@code true} once the server reported the challenge as declined. */
    public boolean declined() {
        return declined;
    }

    @Override
    public GameKind kind() {
        return kind;
    }

    @Override
    public GameSession.Stage stage() {
        return stage;
    }

    @Override
    public V view() {
        return view;
    }

    @Override
    public String opponentName() {
        return opponent;
    }

    @Override
    public boolean opponentBot() {
        return false;
    }

    @Override
    public Rating rating() {
        return rating;
    }

    @Override
    public boolean rematchRequested() {
        return rematchRequested;
    }

    @Override
    public boolean opponentWantsRematch() {
        return opponentRematch;
    }

    @Override
    public boolean busy() {
        return inFlight;
    }

    @Override
    public void submit(M move) {
        V current = view;
        // A move is sent only while playing, on our turn and with nothing in flight; otherwise the
        // call is dropped silently.
        if (stage != GameSession.Stage.PLAYING || current == null || !current.myTurn() || inFlight) return;
        JsonObject body = body(OP_MOVE);
        if (body == null) return;
        // The move carries the version of the view it was chosen against.
        body.addProperty(KEY_VERSION, current.version());
        body.add(KEY_MOVE, codec.encode(move));
        send(OP_MOVE, body);
    }

    @Override
    public void rematch() {
        V current = view;
        if (stage != GameSession.Stage.PLAYING || current == null
                || !current.finished() || rematchRequested || inFlight) return;
        JsonObject body = body(OP_REMATCH);
        if (body == null) return;
        // Set before sending so a repeated call returns early; the next applied view overwrites it
        // with the server's own rm flag.
        rematchRequested = true;
        send(OP_REMATCH, body);
    }

    @Override
    public void tick(boolean focused) {
        // After OPPONENT_LEFT, keep polling only while the rating delta is
        // still missing, for at most MAX_SETTLE_POLLS polls.
        V current = view;
        boolean left = current != null && current.outcome() == Outcome.OPPONENT_LEFT;
        Rating r = rating;
        // A null rating never counts as settling, so after the opponent leaves on a reply with no
        // rating, polling stops at once.
        boolean settling = r != null && !r.hasDelta() && settlePolls < MAX_SETTLE_POLLS;
        if (stage == GameSession.Stage.CLOSED || (left && !settling)) return;
        // The tick counter does not advance while a request is outstanding, so counting toward the
        // next beat resumes only after the reply.
        if (inFlight) return;
        // Example: when focused the beat is 10, so ticks climbs from 1 to 10, and the tenth tick
        // polls and resets it; when unfocused, every 40th tick polls.
        int beat = focused ? POLL_TICKS : IDLE_POLL_TICKS;
        if (++ticks < beat) return;
        ticks = 0;
        // Counted per poll sent, so at most six polls follow OPPONENT_LEFT before tick stops.
        if (left) settlePolls++;
        JsonObject body = body(OP_POLL);
        if (body != null) send(OP_POLL, body);
    }

    @Override
    public void leave() {
        // Closing first makes tick and apply ignore everything after this point, including replies
        // still in flight.
        if (stage == GameSession.Stage.CLOSED) return;
        stage = GameSession.Stage.CLOSED;
        JsonObject body = body(OP_LEAVE);
        if (body != null) {
            // Posted directly rather than through send, so inFlight is untouched and the reply is
            // only logged on error, never applied.
            SocialService.post(body).whenComplete((response, error) -> {
                if (error != null) {
                    EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, OP_LEAVE, error.toString());
                }
            });
        }
    }

    // ------------------------------------------------------------ internals

    /** Apply one server reply carrying a {@code view} object. */
    public void applyResponse(JsonObject root) {
        // Replies without a view object are ignored.
        if (root.has(KEY_VIEW) && root.get(KEY_VIEW).isJsonObject()) {
            apply(root.getAsJsonObject(KEY_VIEW));
        }
    }

    /** Seed a fresh request for this match's envelope. */
    static JsonObject request(GameKind kind, String op) {
        // Returns null when the social service yields no action body; every caller checks for that
        // and sends nothing.
        JsonObject body = SocialService.actionBody(ACTION);
        if (body == null) return null;
        body.addProperty(KEY_OP, op);
        body.addProperty(KEY_GAME_KIND, kind.wire());
        return body;
    }

    private JsonObject body(String op) {
        JsonObject body = request(kind, op);
        // Only requests for this match carry the id; request on its own gives the bare envelope
        // with op and game kind.
        if (body != null) body.addProperty(KEY_ID, id);
        return body;
    }

    private void send(String op, JsonObject body) {
        // Set before the post so a tick running meanwhile sees it; cleared in finally so that even
        // an exception in handle cannot leave the session stuck busy.
        inFlight = true;
        SocialService.post(body).whenComplete((response, error) -> {
            try {
                handle(op, response, error);
            } finally {
                inFlight = false;
            }
        });
    }

    /**
     * Runs on the HTTP completion thread, so it only writes volatile fields and hands view work to
     * the game thread.
     */
    private void handle(String op, HttpResponse<String> response, Throwable error) {
        if (error != null) {
            EvoLog.warn(LogCategory.SOCIAL, REQUEST_FAILURE, op, error.toString());
            failPoll();
            return;
        }
        // A null response with no error is ignored and does not count as a failure.
        if (response == null) return;
        int status = response.statusCode();
        if (status == HTTP_NOT_FOUND) {
            // Match gone server-side: close rather than polling a dead id.
            stage = GameSession.Stage.CLOSED;
            return;
        }
        // 409 and 400 fall through to parsing, because their bodies are still read for a view.
        if (status != HTTP_OK && status != HTTP_CONFLICT && status != HTTP_BAD_REQUEST) {
            EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, op, status);
            failPoll();
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // apply runs later on the game thread; the failure count is reset as soon as the body
            // parses, before apply runs.
            Minecraft.getInstance().execute(() -> applyResponse(root));
            pollFailures = 0;
        } catch (RuntimeException exception) {
            // A body that does not parse is logged but is not counted toward MAX_POLL_FAILURES.
            EvoLog.warn(LogCategory.SOCIAL, PARSE_FAILURE, op, exception);
        }
    }

    private void failPoll() {
        // Thirty consecutive failed requests of any op close the session; one good parse in
        // between starts the count over.
        if (++pollFailures >= MAX_POLL_FAILURES) stage = GameSession.Stage.CLOSED;
    }

    /** Fold one public view into local state. Runs on the game thread. */
    private void apply(JsonObject view) {
        // Replies that arrive after leave, a 404 or too many failures are dropped.
        if (stage == GameSession.Stage.CLOSED) return;
        String status = stringOf(view, KEY_STATUS);
        String opponent = stringOf(view, KEY_OPPONENT);
        if (opponent != null) this.opponent = opponent;
        String outcome = stringOf(view, KEY_OUTCOME);
        // Opponent, rating and rematch flags are refreshed from every view before the outcome is
        // checked, so a declined reply still updates them; a reply without a rating pair sets the
        // rating to null.
        rating = ratingOf(view);
        boolean[] rematches = pairOfBooleans(view.getAsJsonArray(KEY_REMATCH));
        rematchRequested = rematches[0];
        opponentRematch = rematches[1];

        if (OUT_DECLINED.equals(outcome)) {
            declined = true;
            stage = GameSession.Stage.CLOSED;
            return;
        }
        JsonElement state = view.get(KEY_STATE);
        if (state == null || !state.isJsonObject()) {
            // No game state yet: still waiting if the challenge is pending.
            stage = STATUS_PENDING.equals(status)
                    ? GameSession.Stage.WAITING : GameSession.Stage.CLOSED;
            return;
        }
        int[] scores = intArray(view.getAsJsonArray(KEY_WINS));
        // Missing clock, version and score fields fall back to zero.
        long leftMs = view.has(KEY_LEFT) ? view.get(KEY_LEFT).getAsLong() : 0L;
        long turnMs = view.has(KEY_TURN_MS) ? view.get(KEY_TURN_MS).getAsLong() : 0L;
        int version = view.has(KEY_VERSION) ? view.get(KEY_VERSION).getAsInt() : 0;
        Outcome result = Outcome.fromWire(outcome);
        // An OPPONENT_LEFT outcome keeps the stage PLAYING, so tick does not see CLOSED and can
        // still poll for the rating delta.
        boolean playing = STATUS_ACTIVE.equals(status) || result == Outcome.OPPONENT_LEFT;
        V current = this.view;
        if (current != null && current.version() == version && current.outcome() == result) {
            // Same version and outcome: keep the existing view and its clock anchor.
            stage = playing ? GameSession.Stage.PLAYING : GameSession.Stage.CLOSED;
            return;
        }
        // The deadline is anchored to the local clock: a reply with left 15000 received at local
        // time T gives T + 15000. This is why an unchanged view is not rebuilt on each poll.
        // Scores take the first two entries of w, or 0 for each that is missing.
        MatchSnapshot snapshot = new MatchSnapshot(
                System.currentTimeMillis() + leftMs, turnMs,
                scores.length > 0 ? scores[0] : 0, scores.length > 1 ? scores[1] : 0,
                result, version);
        this.view = codec.parse(state.getAsJsonObject(), snapshot);
        stage = playing ? GameSession.Stage.PLAYING : GameSession.Stage.CLOSED;
    }

    /** Rating carried on the reply, or null when it carries no rating pair.
     *  Missing deltas are reported as {@link Integer#MIN_VALUE}. */
    private static Rating ratingOf(JsonObject view) {
        JsonElement ratings = view.get(KEY_RATINGS);
        // Fewer than two ratings means no rating at all; entries beyond the first two are read but
        // unused.
        if (ratings == null || !ratings.isJsonArray() || ratings.getAsJsonArray().size() < 2) return null;
        int[] rv = intArray(ratings.getAsJsonArray());
        JsonElement pv = view.get(KEY_PROVISIONAL);
        // Missing or non-array provisional flags default to false for both sides.
        boolean[] provisional = pv != null && pv.isJsonArray()
                ? pairOfBooleans(pv.getAsJsonArray()) : new boolean[2];
        JsonElement dr = view.get(KEY_DELTAS);
        // Deltas are used only when both are present; one alone counts as none.
        boolean hasDelta = dr != null && dr.isJsonArray() && dr.getAsJsonArray().size() >= 2;
        int[] deltas = hasDelta ? intArray(dr.getAsJsonArray()) : null;
        return new Rating(rv[0], rv[1], provisional[0], provisional[1],
                hasDelta ? deltas[0] : Integer.MIN_VALUE,
                hasDelta ? deltas[1] : Integer.MIN_VALUE);
    }

    /** A JSON array of ints, or an empty array when the array is null. */
    public static int[] intArray(JsonArray array) {
        // No length check is made here; ratingOf checks for at least two entries first, and apply
        // guards its reads of w by length.
        if (array == null) return new int[0];
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsInt();
        return out;
    }

    private static boolean[] pairOfBooleans(JsonArray array) {
        // Always returns two entries: missing ones stay false and extras are ignored, so [true]
        // gives {true, false} and null gives {false, false}.
        boolean[] out = new boolean[2];
        if (array == null) return out;
        for (int i = 0; i < Math.min(out.length, array.size()); i++) {
            out[i] = array.get(i).getAsBoolean();
        }
        return out;
    }

    static String stringOf(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // An absent key and an explicit JSON null both give null.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
