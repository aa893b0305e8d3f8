/*
 * Shares the local player's in-GUI cursor, scroll and layout state with a presence backend, and
 * replays what nearby players shared. capture buffers throttled samples. The client tick loop,
 * with at most one request outstanding, drains them into a compact Base64 byte payload and posts
 * it with the identities to ask about. On the client thread it then feeds each returned payload
 * into a per-player Track. viewOf, called at render time, pulls an interpolated frame and a fade
 * from that track. Static state is shared by capture, tick and the response callback; only tracks
 * is a concurrent map and requestInFlight volatile.
 */
package evo.systems.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.media.watch.WatchTogetherService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Publishes the local player's GUI state and cursor samples, and replays the
 * state other nearby players published. Watch-together state travels in the
 * same request and is handed to {@link WatchTogetherService}.
 *
 * <p>Each update carries a short burst of timestamped samples. The viewer renders
 * a few hundred milliseconds behind the newest sample and interpolates across the
 * gap between samples.</p>
 */
public final class GuiPresenceService {
  private static final String PUSH_FAILURE = "gui presence request failed: {}";
  private static final String STATUS_FAILURE = "gui presence rejected with status {}";
  private static final String RESPONSE_FAILURE = "gui presence response parse failed";
  private static final String GUI_DIAG = "gui sync {}";
  private static final String ACTION_GUI = "gui";
  private static final String KEY_UUID = "uuid";
  /**
   * After trimming, names longer than this are rejected by normalizeIdentity rather than cut
   * short.
   */
  private static final int MAX_IDENTITY_LENGTH = 32;
  private static final String KEY_SERVER = "server";
  private static final String KEY_GUI = "gui";
  private static final String KEY_WANT = "want";
  private static final String KEY_PLAYERS = "players";
  /**
   * Response row field carrying a Base64 payload; the KEY_AT field beside it is that payload's
   * stamp, used to skip one already queued.
   */
  private static final String KEY_DATA = "g";
  private static final String KEY_AT = "at";
  private static final String KEY_WATCH = "watch";

  private static final String KEY_WATCH_ROW = "w";

  /**
   * Server key used while playing in a local world.
   */
  private static final String SINGLEPLAYER_KEY = "Singleplayer";

  /**
   * Payload layout: byte 0 is this version, byte 1 the header bits, byte 2 the card count, byte 3
   * the sample count, then four bytes per sample (x, y, scroll, pressed). decode rejects any other
   * version byte.
   */
  private static final byte PAYLOAD_VERSION = 1;
  private static final int HEADER_BYTES = 4;
  private static final int SAMPLE_BYTES = 4;
  private static final int MAX_SAMPLES = 8;
  /**
   * Card counts and quantized values each fit one unsigned byte, so 255 is the top of both ranges.
   */
  private static final int MAX_CARDS = 0xFF;
  private static final int QUANTIZE_RANGE = 0xFF;

  /**
   * Header byte: the low four bits hold the Category ordinal, so only ordinals 0 to 15 survive;
   * the upper four bits are the flags below.
   */
  private static final int MASK_CATEGORY = 0x0F;
  private static final int BIT_SIDEBAR = 0x10;
  private static final int BIT_THREE_COLUMNS = 0x20;
  private static final int BIT_SEARCHING = 0x40;
  private static final int BIT_CLOSED = 0x80;

  private static final int COLUMNS_TWO = 2;
  private static final int COLUMNS_THREE = 3;

  /**
   * Both throttles local sampling and spaces replayed samples, so a full burst of 8 covers about
   * 800 ms of playback.
   */
  private static final long SAMPLE_INTERVAL_MS = 100L;
  /**
   * capture must have run within this window for the tick to treat the local GUI as still open.
   */
  private static final long LOCAL_TIMEOUT_MS = 250L;

  /**
   * A remote track counts as live for this long after its last applied open payload.
   */
  private static final long REMOTE_TIMEOUT_MS = 2500L;
  private static final long PLAYBACK_DELAY_MS = 300L;

  /**
   * Furthest the playback cursor may run ahead of now before enqueue resets it.
   */
  private static final long MAX_BUFFER_MS = 1500L;
  private static final long FADE_MS = 220L;

  /**
   * Tick periods between sends; at the usual 20 ticks per second these are half a second and two
   * seconds.
   */
  private static final int ACTIVE_INTERVAL_TICKS = 10;
  private static final int DISCOVERY_INTERVAL_TICKS = 40;

  /**
   * Cap on identities asked for per request, including the joined identity.
   */
  private static final int MAX_WANT = 24;

  /**
   * Per-track queue bound; samples beyond it are dropped from the front.
   */
  private static final int MAX_QUEUE = 32;

  private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

  /**
   * One sampled cursor position. Cursor and {@code scroll} are normalised to [0,1].
   */
  public record Frame(float cursorX, float cursorY, float scroll, boolean pressed) {
  }

  /**
   * Renderable state for one rider. {@code fade} eases in when the stream starts
   * or resumes and out when it stops.
   */
  public record View(Category category, int cards, int columns, boolean sidebarExpanded,
      boolean searching, Frame frame, float fade) {
  }

  /**
   * A frame paired with the wall-clock millisecond at which it becomes current on this client.
   */
  private record Timed(long at, Frame frame) {
  }

  /**
   * Decoded payload; header and cards are read as unsigned values 0..255.
   */
  private record Payload(int header, int cards, List<Frame> frames) {
  }

  /**
   * Per-remote-player playback state, stored in tracks under a normalized identity and mutated by
   * applyPlayers and viewOf.
   */
  private static final class Track {
    private int header;
    private int cards;

    /**
     * Samples waiting to be shown, oldest first, each at the moment it becomes
     * current.
     */
    private final ArrayDeque<Timed> queue = new ArrayDeque<>();
    /**
     * The most recently released sample; held as the value until the next lands.
     */
    private Timed last;
    /**
     * Wall-clock time the next enqueued sample would land at; set to zero by a closed payload,
     * which forces a restart on the next burst.
     */
    private long playbackCursor;

    /**
     * Stamp of the payload already queued, so a repeated payload is ignored.
     */
    private long payloadAt;
    /**
     * When the last open payload was applied; drives liveness in viewOf and removal in prune.
     */
    private long freshAt;
    /**
     * Copied from BIT_CLOSED of the latest payload; a closed track fades out and its queue is
     * emptied.
     */
    private boolean closed;

    /**
     * Whether this rider is currently contributing to the view, and the wall-clock
     * instant that edge happened at; the fade is just time elapsed since it.
     */
    private boolean visible;
    private long shownAt;
    private long hiddenAt;

    /**
     * Example: with playbackCursor 0 and now 1000, due restarts at 1300, three frames land at
     * 1300, 1400 and 1500, and the cursor becomes 1600; a burst at 1100 then continues at 1600
     * because that lies within 1100..2600, so the bursts play back to back.
     */
    private void enqueue(List<Frame> frames, long now) {
      // Continue from the previous playback cursor unless it has fallen behind now
      // or runs too far ahead; then restart after the playback delay.
      long due = playbackCursor;
      if (due < now || due > now + MAX_BUFFER_MS) {
        due = now + PLAYBACK_DELAY_MS;
      }
      for (Frame frame : frames) {
        queue.addLast(new Timed(due, frame));
        due += SAMPLE_INTERVAL_MS;
      }
      playbackCursor = due;
      // Trimming from the front keeps the newest samples, and the dropped sample becomes last so
      // interpolation starts from it.
      while (queue.size() > MAX_QUEUE) {
        last = queue.pollFirst();
      }
    }

    /** Frame to render at {@code now}, or null when nothing has played yet. */
    private Frame frameAt(long now) {
      // Release every sample whose time has come; the most recent one released is the starting
      // point of interpolation.
      while (!queue.isEmpty() && queue.peekFirst().at() <= now) {
        last = queue.pollFirst();
      }
      Timed next = queue.peekFirst();
      // Before any sample has been released, the first queued frame is shown as is, so a new rider
      // appears at once.
      if (last == null) {
        return next == null ? null : next.frame();
      }
      // Hold the last known position once the stream runs dry.
      if (next == null) {
        return last.frame();
      }
      // Example: last at 1300, next at 1400, now 1350 gives t = 0.5; pressed comes from next
      // rather than being blended.
      long span = next.at() - last.at();
      // Equal stamps would divide by zero, so jump straight to next.
      if (span <= 0L) {
        return next.frame();
      }
      float t = Mth.clamp((float) (now - last.at()) / span, 0f, 1f);
      return new Frame(Mth.lerp(t, last.frame().cursorX(), next.frame().cursorX()),
          Mth.lerp(t, last.frame().cursorY(), next.frame().cursorY()),
          Mth.lerp(t, last.frame().scroll(), next.frame().scroll()),
          next.frame().pressed());
    }
  }

  /**
   * Written on the client thread through minecraft.execute and read by viewOf.
   */
  private static final Map<String, Track> tracks = new ConcurrentHashMap<>();
  /**
   * Newest throttled local frames since the last send, at most MAX_SAMPLES.
   */
  private static final ArrayDeque<Frame> localSamples = new ArrayDeque<>();
  /**
   * Category and flag bits from the latest capture; BIT_CLOSED is only added at send time.
   */
  private static int localHeader;
  private static int localCards;
  /**
   * Latest frame regardless of throttling; sent alone when a send finds no buffered sample.
   */
  private static Frame localFrame;
  private static long lastCaptureAt;
  private static long lastSampleAt;
  /**
   * Whether the previous send carried an open payload; drainLocalPayload reads it to decide on one
   * closing payload.
   */
  private static boolean publishedOpen;
  /**
   * Set before posting and cleared in the completion callback, which may run on another thread;
   * tick does nothing while it is set.
   */
  private static volatile boolean requestInFlight;
  /**
   * Ticks since the last send, compared against the current period.
   */
  private static int ticks;

  private GuiPresenceService() {
  }

  public static void initialize() {
    // Each registration adds another call of tick per client tick.
    ClientTickEvents.END_CLIENT_TICK.register(GuiPresenceService::tick);
  }

  /**
   * Records the local GUI state. Cursor and scroll values are clamped to [0,1];
   * a sample is buffered at most once per {@code SAMPLE_INTERVAL_MS}.
   */
  public static void capture(Category category, int cards, int columns, boolean sidebarExpanded,
      boolean searching, float cursorX, float cursorY, float scroll, boolean pressed) {
    // Nothing is recorded unless the module is both enabled and sharing.
    if (!GuiPresenceModule.INSTANCE.isEnabled() || !GuiPresenceModule.INSTANCE.isSharing()) {
      return;
    }

    // Example: ordinal 3 with the sidebar expanded and three columns packs to 0x03 | 0x10 | 0x20 =
    // 0x33.
    int header = category.ordinal() & MASK_CATEGORY;
    if (sidebarExpanded) {
      header |= BIT_SIDEBAR;
    }
    // Any column count of three or more sets the flag; viewOf decodes only two or three columns.
    if (columns >= COLUMNS_THREE) {
      header |= BIT_THREE_COLUMNS;
    }
    if (searching) {
      header |= BIT_SEARCHING;
    }
    localHeader = header;
    localCards = Mth.clamp(cards, 0, MAX_CARDS);
    localFrame = new Frame(Mth.clamp(cursorX, 0f, 1f), Mth.clamp(cursorY, 0f, 1f), Mth.clamp(scroll, 0f, 1f), pressed);
    long now = System.currentTimeMillis();
    // Updated on every call, even throttled ones, so tick keeps seeing the GUI as open.
    lastCaptureAt = now;
    // Throttle buffered samples to the sample interval.
    if (now - lastSampleAt < SAMPLE_INTERVAL_MS) {
      return;
    }
    lastSampleAt = now;
    localSamples.addLast(localFrame);
    // Drop the oldest so the buffer holds the newest MAX_SAMPLES frames.
    while (localSamples.size() > MAX_SAMPLES) {
      localSamples.pollFirst();
    }
  }

  /**
   * Current render state for a rider, or {@code null} when there is nothing
   * worth drawing.
   */
  public static View viewOf(AbstractClientPlayer player) {
    String identity = identityOf(player);
    Track track = identity == null ? null : tracks.get(identity);
    if (track == null) {
      return null;
    }
    long now = System.currentTimeMillis();
    // Live means not closed and an open payload applied within REMOTE_TIMEOUT_MS.
    boolean live = !track.closed && now - track.freshAt < REMOTE_TIMEOUT_MS;
    // The edge time is recorded only when liveness flips, so the fade is measured from that flip.
    if (live != track.visible) {
      track.visible = live;
      if (live) {
        track.shownAt = now;
      } else {
        track.hiddenAt = now;
      }
    }
    // Example: shown 110 ms ago gives 0.5; hidden 110 ms ago also gives 0.5, and once hidden for
    // 220 ms it reaches 0 and the method returns null.
    float fade = live
        ? Mth.clamp((now - track.shownAt) / (float) FADE_MS, 0f, 1f)
        : 1f - Mth.clamp((now - track.hiddenAt) / (float) FADE_MS, 0f, 1f);
    if (fade <= 0f) {
      return null;
    }
    Frame frame = track.frameAt(now);
    if (frame == null) {
      return null;
    }
    int header = track.header;
    Category[] categories = Category.values();
    int index = header & MASK_CATEGORY;
    // Ordinals beyond the known categories fall back to the first one.
    Category category = index < categories.length ? categories[index] : categories[0];
    return new View(category, track.cards, (header & BIT_THREE_COLUMNS) != 0 ? COLUMNS_THREE : COLUMNS_TWO,
        (header & BIT_SIDEBAR) != 0, (header & BIT_SEARCHING) != 0, frame, fade);
  }

  private static void tick(Minecraft minecraft) {
    // With the module off or no world loaded, all state is dropped.
    if (!GuiPresenceModule.INSTANCE.isEnabled() || minecraft.player == null || minecraft.level == null) {
      reset();
      return;
    }
    long now = System.currentTimeMillis();
    // Becomes false 250 ms after the last capture, which is how closing the GUI is noticed.
    boolean capturing = GuiPresenceModule.INSTANCE.isSharing()
        && now - lastCaptureAt < LOCAL_TIMEOUT_MS;

    // Watch-together state rides the same request, so its activity also keeps
    // the loop running.
    boolean riders = !tracks.isEmpty();
    boolean observing = riders || WatchTogetherService.hasRemotes()
        || WatchTogetherService.joinedIdentity() != null;
    boolean wanted = capturing || publishedOpen || WatchTogetherService.needsPublish();
    boolean shared = WatchTogetherService.joinedIdentity() != null;
    // With nothing to publish, no joined session and no one in range, the counter stays at zero
    // and nothing is sent.
    if (!wanted && !shared && !hasNeighbour(minecraft)) {
      ticks = 0;
      return;
    }

    // Poll faster while anything is published or observed; otherwise only look
    // for riders at the slower discovery rate.
    int period = wanted || observing ? ACTIVE_INTERVAL_TICKS : DISCOVERY_INTERVAL_TICKS;
    // The in-flight check comes first, so ticks does not climb while a response is awaited.
    if (requestInFlight || ++ticks < period) {
      return;
    }
    ticks = 0;
    // Stale tracks are only pruned on send ticks.
    prune(now);

    // These early returns come before draining, so buffered samples and publishedOpen carry over
    // to the next attempt.
    JsonObject body = SocialService.actionBody(ACTION_GUI);
    if (body == null) {
      return;
    }
    String server = serverKey(minecraft);
    if (server == null) {
      return;
    }
    // Diagnostics: which player we are (uuid), where we think we are (server),
    // what we send, what we want, and who actually came back.
    String selfId = identityOf(minecraft.player);
    if (selfId == null) {
      return;
    }
    JsonArray wantedIds = wantedNeighbours(minecraft);
    // Draining must precede the publishedOpen update below, because it reads the previous send's
    // value.
    String payload = drainLocalPayload(capturing);
    final int sentLength = payload == null ? 0 : payload.length();
    body.addProperty(KEY_UUID, selfId);
    body.addProperty(KEY_SERVER, server);
    if (payload != null) {
      body.addProperty(KEY_GUI, payload);
    }
    JsonElement watchPayload = WatchTogetherService.publishPayload();
    if (watchPayload != null) {
      body.add(KEY_WATCH, watchPayload);
    }
    body.add(KEY_WANT, wantedIds);
    // Plain string copy of the requested identities for the response handler.
    ArrayList<String> wantedList = new ArrayList<>(wantedIds.size());
    wantedIds.forEach(element -> wantedList.add(element.getAsString()));

    // Remember whether this request published an open GUI, so a single closed
    // payload follows once sharing stops.
    publishedOpen = capturing;
    requestInFlight = true;
    // The callback may run off the client thread, so track and watch changes are handed to
    // minecraft.execute.
    SocialService.post(body).whenComplete((response, error) -> {
      requestInFlight = false;
      if (error != null || response == null) {
        EvoLog.warn(LogCategory.SOCIAL, PUSH_FAILURE, error == null ? "no response" : error.toString());
        return;
      }
      if (response.statusCode() != 200) {
        EvoLog.warn(LogCategory.SOCIAL, STATUS_FAILURE, response.statusCode());
        return;
      }
      try {
        // Expects an object whose players field maps identities to rows.
        JsonElement players = JsonParser.parseString(response.body()).getAsJsonObject().get(KEY_PLAYERS);
        String diagIds = "";
        if (players != null && players.isJsonObject()) {
          JsonObject map = players.getAsJsonObject();
          diagIds = String.join(",", map.keySet());
          minecraft.execute(() -> applyPlayers(map, wantedList));
        } else {
          // Without a players map, watch state is still updated, with no rows.
          minecraft.execute(() -> WatchTogetherService.applyRemotes(wantedList, Map.of()));
        }
        EvoLog.info(LogCategory.SOCIAL, GUI_DIAG,
            "srv=" + server + " self=" + selfId + " up=" + sentLength + " want=" + wantedIds + " got=" + diagIds);
      } catch (Exception ex) {
        // requestInFlight is already cleared, so a parse failure does not stall the loop.
        EvoLog.warn(LogCategory.SOCIAL, RESPONSE_FAILURE, ex);
      }
    });
  }

  /**
   * Drain locally buffered samples into a payload for this send, or {@code null}
   * when there is nothing to send.
   *
   * <p>After sharing stops, a single closed payload is sent; later calls stay
   * silent.</p>
   */
  private static String drainLocalPayload(boolean capturing) {
    if (capturing) {
      // Copying then clearing hands the whole buffer to this send.
      List<Frame> burst = new ArrayList<>(localSamples);
      localSamples.clear();
      if (burst.isEmpty() && localFrame == null) {
        return null;
      }
      // When no sample passed the throttle since the last send, the latest frame is resent so the
      // rider stays fresh.
      if (burst.isEmpty()) {
        burst.add(localFrame);
      }
      return encode(localHeader, localCards, burst);
    }
    // Not capturing and the previous send was not open: nothing to send.
    if (!publishedOpen) {
      return null;
    }
    localSamples.clear();
    // A zero-sample payload with BIT_CLOSED; since tick then sets publishedOpen false, only one is
    // sent.
    return encode(localHeader | BIT_CLOSED, localCards, List.of());
  }

  private static void applyPlayers(JsonObject players, List<String> wanted) {
    long now = System.currentTimeMillis();
    // Watch-together rows per rider, handed over once all GUI tracks are updated.
    Map<String, JsonObject> watchRows = new HashMap<>();
    for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
      // Keys are normalized so a name differing in case or whitespace still finds its track.
      String key = normalizeIdentity(entry.getKey());
      if (key == null || !entry.getValue().isJsonObject()) {
        continue;
      }
      JsonObject row = entry.getValue().getAsJsonObject();
      JsonElement watch = row.get(KEY_WATCH_ROW);
      if (watch != null && watch.isJsonObject()) {
        watchRows.put(key, watch.getAsJsonObject());
      }
      // A missing or null stamp reads as 0, which never matches for deduplication, so such
      // payloads are always applied.
      long version = row.has(KEY_AT) && !row.get(KEY_AT).isJsonNull() ? row.get(KEY_AT).getAsLong() : 0L;
      String encoded = row.has(KEY_DATA) && !row.get(KEY_DATA).isJsonNull() ? row.get(KEY_DATA).getAsString() : null;
      if (encoded == null) {
        continue;
      }
      Track track = tracks.computeIfAbsent(key, ignored -> new Track());
      // Same stamp as the last applied payload: the burst is already queued.
      if (version != 0L && version == track.payloadAt) {
        continue;
      }
      Payload payload = decode(encoded);
      if (payload == null) {
        continue;
      }
      // The stamp is stored only after a successful decode.
      track.payloadAt = version;
      track.header = payload.header();
      track.cards = payload.cards();
      track.closed = (payload.header() & BIT_CLOSED) != 0;
      if (track.closed) {
        // freshAt is left alone here; viewOf sees closed and fades the rider out.
        track.queue.clear();
        track.playbackCursor = 0L;
        continue;
      }
      track.freshAt = now;
      track.enqueue(payload.frames(), now);
    }
    // Watch rows go over once all GUI tracks are updated, with the list of identities asked for.
    WatchTogetherService.applyRemotes(wanted, watchRows);
  }

  private static void prune(long now) {
    // Closed tracks go REMOTE_TIMEOUT_MS after they were hidden; open ones after twice that
    // without a fresh payload.
    tracks.values().removeIf(track -> track.closed
        ? now - track.hiddenAt > REMOTE_TIMEOUT_MS
        : now - track.freshAt > REMOTE_TIMEOUT_MS * 2L);
  }

  private static boolean hasNeighbour(Minecraft minecraft) {
    // Same range and spectator test as wantedNeighbours.
    float range = GuiPresenceModule.INSTANCE.getMaxDistance();
    for (AbstractClientPlayer other : minecraft.level.players()) {
      if (other != minecraft.player && !other.isSpectator()
          && minecraft.player.distanceTo(other) <= range) {
        return true;
      }
    }
    return false;
  }

  private static JsonArray wantedNeighbours(Minecraft minecraft) {
    JsonArray want = new JsonArray();
    // Always ask about whoever we follow, wherever they stand.
    String pinned = WatchTogetherService.joinedIdentity();
    // Added first, so the joined identity always fits under MAX_WANT.
    if (pinned != null) {
      want.add(pinned);
    }
    float range = GuiPresenceModule.INSTANCE.getMaxDistance();
    for (AbstractClientPlayer other : minecraft.level.players()) {
      if (other == minecraft.player || other.isSpectator() || minecraft.player.distanceTo(other) > range) {
        continue;
      }
      String identity = identityOf(other);
      if (identity == null || identity.equals(pinned)) {
        continue;
      }
      want.add(identity);
      // The cap is checked after adding, so the array never exceeds MAX_WANT entries.
      if (want.size() >= MAX_WANT) {
        break;
      }
    }
    return want;
  }

  private static String encode(int header, int cards, List<Frame> frames) {
    // Example: 10 frames give count 8, and the loop starts at index 2.
    int count = Math.min(frames.size(), MAX_SAMPLES);
    byte[] data = new byte[HEADER_BYTES + count * SAMPLE_BYTES];
    data[0] = PAYLOAD_VERSION;
    // The cast keeps the low eight bits, which hold all header fields.
    data[1] = (byte) header;
    data[2] = (byte) Mth.clamp(cards, 0, MAX_CARDS);
    data[3] = (byte) count;
    int cursor = HEADER_BYTES;
    // Keep the newest samples when the burst is longer than the payload allows.
    for (int i = frames.size() - count; i < frames.size(); i++) {
      Frame frame = frames.get(i);
      data[cursor++] = quantize(frame.cursorX());
      data[cursor++] = quantize(frame.cursorY());
      data[cursor++] = quantize(frame.scroll());
      data[cursor++] = (byte) (frame.pressed() ? 1 : 0);
    }
    return ENCODER.encodeToString(data);
  }

  private static Payload decode(String encoded) {
    try {
      byte[] data = DECODER.decode(encoded);
      if (data.length < HEADER_BYTES || data[0] != PAYLOAD_VERSION) {
        return null;
      }
      // Masking reads the count as unsigned.
      int count = data[3] & 0xFF;
      // Every declared sample must be present; extra trailing bytes are ignored.
      if (count > MAX_SAMPLES || data.length < HEADER_BYTES + count * SAMPLE_BYTES) {
        return null;
      }
      List<Frame> frames = new ArrayList<>(count);
      int cursor = HEADER_BYTES;
      for (int i = 0; i < count; i++) {
        frames.add(new Frame(dequantize(data[cursor]), dequantize(data[cursor + 1]),
            dequantize(data[cursor + 2]), data[cursor + 3] != 0));
        cursor += SAMPLE_BYTES;
      }
      return new Payload(data[1] & 0xFF, data[2] & 0xFF, frames);
    } catch (Exception ignored) {
      // Any failure, including malformed Base64 from the decoder, yields null and the row is
      // skipped.
      return null;
    }
  }

  private static byte quantize(float value) {
    // Example: 0.5 × 255 = 127.5 rounds to 128; the cast makes it negative as a byte, but
    // dequantize masks it back to 128/255 ≈ 0.502.
    return (byte) Mth.clamp(Math.round(value * QUANTIZE_RANGE), 0, QUANTIZE_RANGE);
  }

  private static float dequantize(byte value) {
    return ((value) & 0xFF) / (float) QUANTIZE_RANGE;
  }

  private static String serverKey(Minecraft minecraft) {
    ServerData server = minecraft.getCurrentServer();
    if (server != null) {
      // Remote servers are keyed by the address string from their server entry.
      return server.ip;
    }
    // A local world uses the fixed singleplayer key; with no level there is no key and nothing is
    // sent.
    return minecraft.level != null ? SINGLEPLAYER_KEY : null;
  }

  public static String identityOf(AbstractClientPlayer player) {
    return normalizeIdentity(player.getScoreboardName());
  }

  /**
   * Trim, bound and lowercase a player identity into the one canonical form every
   * presence wire key uses, or {@code null} if it is unusable. Shared by outgoing
   * ({@link #identityOf}) and incoming ({@link #applyPlayers}) paths so a name that
   * differs in case, or that arrives with stray whitespace, still matches its
   * presence track.
   */
  public static String normalizeIdentity(String raw) {
    if (raw == null) {
      return null;
    }
    String trimmed = raw.trim();
    if (trimmed.isEmpty() || trimmed.length() > MAX_IDENTITY_LENGTH) {
      return null;
    }
    // Locale.ROOT keeps lowercasing independent of the default locale.
    return trimmed.toLowerCase(Locale.ROOT);
  }

  private static void reset() {
    // Already-reset state is left alone, since tick calls this on every idle tick.
    if (tracks.isEmpty() && localSamples.isEmpty() && !publishedOpen && ticks == 0) {
      return;
    }
    tracks.clear();
    localSamples.clear();
    localFrame = null;
    // Zero makes capturing false until the next capture.
    lastCaptureAt = 0L;
    lastSampleAt = 0L;
    publishedOpen = false;
    ticks = 0;
  }
}
