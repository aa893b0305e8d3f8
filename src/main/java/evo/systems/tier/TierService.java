/*
 * Looks up competitive tier rankings for players by UUID from a remote HTTP endpoint and turns
 * them into display badges. lookup reads the in-memory cache synchronously and, when the entry is
 * absent or due, calls request, which sends an async GET; complete then parses the reply and
 * stores a new Entry whose refreshAt depends on the outcome. CACHE, IN_FLIGHT and ACTIVE_REQUESTS
 * are shared between the calling thread and the HTTP client's completion threads, so all three are
 * concurrent structures. Badges are built once in the static initializer into two tier-by-position
 * tables, and badgeOf only indexes into them.
 */
package evo.systems.tier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.util.color.Color;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;

/**
 * Resolves mctiers.com competitive tier rankings. A lookup is keyed by UUID
 * and returns the player's ranking in one game mode: the mode's tier and
 * position within that tier, where position 0 means high (H) and position 1
 * means low (L).
 *
 * <p>The endpoint is contacted only for version 4 UUIDs. Responses are
 * cached per UUID with a time-to-live.
 */
public final class TierService {

    /** Synthetic mode label selecting the highest tier across all modes. */
    public static final String HIGHEST_LABEL = "Highest";
    
    /**
     * The %s is filled with UUID.toString(), the hyphenated form, when request builds the URI. The
     * evo.tiers.url property, read at each request, points the service root elsewhere.
     */
    private static final String ENDPOINT_FORMAT = "/api/v2/profile/%s/rankings";
    private static final String ROOT_PROPERTY = "evo.tiers.url";
    private static final String DEFAULT_ROOT = "https://mctiers.com";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String USER_AGENT = "EvoVisuals";

    /**
     * JSON keys read from each per-mode object in the response body; a missing or wrongly typed
     * value falls back inside intOf or booleanOf.
     */
    private static final String KEY_TIER = "tier";
    private static final String KEY_POSITION = "pos";
    private static final String KEY_PEAK_TIER = "peak_tier";
    private static final String KEY_PEAK_POSITION = "peak_pos";
    private static final String KEY_RETIRED = "retired";

    private static final String HIGH_PREFIX = "H";
    private static final String LOW_PREFIX = "L";
    private static final String TIER_PREFIX = "T";
    private static final String RETIRED_PREFIX = "R";
    private static final String EMPTY_PREFIX = "";

    /**
     * Valid tier range: parse drops rankings outside it and badge clamps into it, so the badge
     * tables need exactly MAX_TIER rows.
     */
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 9;
    private static final int POSITION_COUNT = 2;
    private static final int HIGH_POSITION = 0;
    private static final int RGB_MASK = 0x00FFFFFF;
    private static final int BYTE_MASK = 0xFF;
    /**
     * These shifts and BYTE_MASK unpack a packed 0xRRGGBB value into its three channel bytes in
     * createBadge.
     */
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;

    public record Mode(String id, String label) {}

    /**
     * Ranking for one game mode. {@code position} is 0 for H and 1 for L.
     * Retired players carry their highest past tier separately; an absent
     * peak is encoded as a non-positive value.
     */
    public record Ranking(String modeId, int tier, int position, boolean retired, int peakTier, int peakPosition) {

        /** Ordering score; lower is better, with H sorting before L within a tier. */
        public int weight() {
            // Tier 2 H gives 4, tier 2 L gives 5 and tier 3 H gives 6, so while position stays 0
            // or 1 every position of a lower tier outranks every position of the next tier.
            return tier * 2 + position;
        }

        public boolean hasPeak() {
            // parse stores 0 for an absent peak_tier, which fails the first check, so a ranking
            // only has a peak when the response carried a positive peak tier.
            return peakTier >= 1 && peakPosition >= 0;
        }
    }

    /** Precomputed label and colour for a tier badge. */
    public record Badge(String label, Color color, int rgb) {}

    // {high, low} packed RGB pairs per tier.
    private static final int[][] TIER_COLORS = {
            {0xE8BA3A, 0xD5B355},
            {0xC4D3E7, 0xA0A7B2},
            {0xF89F5A, 0xC67B42},
            {0x81749A, 0x655B79},
            {0x8F82A8, 0x655B79}
    };

    /**
     * Every retired badge shares this one colour, regardless of tier or position.
     */
    private static final int RETIRED_COLOR = 0xA2D6FF;

    /**
     * Indexed [tier - 1][position]; filled once by the static initializer and read only through
     * badge, which clamps both indices.
     */
    private static final Badge[][] ACTIVE_BADGES = new Badge[MAX_TIER][POSITION_COUNT];
    private static final Badge[][] RETIRED_BADGES = new Badge[MAX_TIER][POSITION_COUNT];

    /**
     * List order fixes the order of modeLabels; id is the key in the response body and in lookup,
     * and label is what the selector shows.
     */
    private static final List<Mode> MODES = List.of(
            new Mode("vanilla", "Vanilla"),
            new Mode("sword", "Sword"),
            new Mode("axe", "Axe"),
            new Mode("pot", "Pot"),
            new Mode("nethop", "NethPot"),
            new Mode("smp", "SMP"),
            new Mode("uhc", "UHC"),
            new Mode("mace", "Mace")
    );

    /**
     * Other UUID versions make lookup return null without touching the cache or the network.
     */
    private static final int PREMIUM_UUID_VERSION = 4;
    private static final int STATUS_OK = 200;
    private static final int STATUS_NOT_FOUND = 404;
    /**
     * Once this many requests are outstanding, further lookups send nothing; their entries stay
     * absent or due, so a later lookup tries again.
     */
    private static final int MAX_CONCURRENT_REQUESTS = 4;
    /**
     * When the cache holds this many entries, store empties it entirely before inserting, rather
     * than evicting a single entry.
     */
    private static final int MAX_CACHE_ENTRIES = 512;

    /**
     * Refresh delays after a successful fetch (15 minutes), a 404 (30 minutes) and any other
     * failure (2 minutes).
     */
    private static final long SUCCESS_TTL_MS = 15L * 60L * 1000L;
    private static final long MISSING_TTL_MS = 30L * 60L * 1000L;
    private static final long FAILURE_RETRY_MS = 2L * 60L * 1000L;

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private static final String REQUEST_FAILURE = "tier lookup request failed: {}";
    private static final String STATUS_FAILURE = "tier lookup rejected with status {}";
    private static final String RESPONSE_FAILURE = "tier lookup response parse failed";

    /**
     * One client is shared by all lookups; the connect timeout bounds connection setup, while
     * REQUEST_TIMEOUT in request bounds the wait for each response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .build();

    /**
     * rankings is null when every fetch so far has failed; refreshAt is the wall-clock time after
     * which lookup starts a new request.
     */
    private record Entry(Map<String, Ranking> rankings, long refreshAt) {}

    /**
     * Written by complete on the HTTP client's threads and read by lookup on the caller's thread.
     */
    private static final Map<UUID, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Holds UUIDs with an outstanding request, so one player is never fetched twice at once;
     * ACTIVE_REQUESTS counts those requests for the concurrency cap.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger ACTIVE_REQUESTS = new AtomicInteger();

    static {
        for (int tier = MIN_TIER; tier <= MAX_TIER; tier++) {
            for (int position = 0; position < POSITION_COUNT; position++) {
                // Only TIER_COLORS.length colour rows exist, so higher tiers reuse the last row;
                // tier 7 gives min(7, 5) - 1 = 4.
                int colorIndex = Math.min(tier, TIER_COLORS.length) - 1;
                ACTIVE_BADGES[tier - 1][position] = createBadge(EMPTY_PREFIX, tier, position, TIER_COLORS[colorIndex][position]);
                // Retired badges get the R prefix and RETIRED_COLOR at every tier; tier 3 at
                // position 1 becomes RLT3.
                RETIRED_BADGES[tier - 1][position] = createBadge(RETIRED_PREFIX, tier, position, RETIRED_COLOR);
            }
        }
    }

    private TierService() {}

    /** Display labels for the mode selector, with the highest selection last. */
    public static String[] modeLabels() {
        // The extra slot holds HIGHEST_LABEL, so its index is MODES.size().
        String[] labels = new String[MODES.size() + 1];
        for (int index = 0; index < MODES.size(); index++) {
            labels[index] = MODES.get(index).label();
        }
        labels[MODES.size()] = HIGHEST_LABEL;
        return labels;
    }

    /**
     * Maps a mode selector label to its endpoint id, or {@code null} for
     * any label that is not a known mode, such as the highest selection.
     */
    public static String modeIdOf(String label) {
        // Exact, case-sensitive label match; HIGHEST_LABEL matches no mode and so yields null.
        for (Mode mode : MODES) {
            if (mode.label().equals(label)) {
                return mode.id();
            }
        }
        return null;
    }

    /**
     * Returns the cached ranking. A missing or expired entry schedules a
     * background refresh while the stale value, if any, is still returned.
     */
    public static Ranking lookup(UUID uuid, String modeId, boolean highest) {
        if (uuid == null || uuid.version() != PREMIUM_UUID_VERSION) {
            return null;
        }

        Entry entry = CACHE.get(uuid);
        // The request is started before the cached value is read, so the first call for a player
        // returns null, and later calls see the result once complete has stored it.
        if (entry == null || System.currentTimeMillis() >= entry.refreshAt()) {
            request(uuid);
        }

        Map<String, Ranking> rankings = entry == null ? null : entry.rankings();
        // A null map comes from failed fetches only; an empty map comes from a 404 or a body with
        // no valid tiers. Both give null.
        if (rankings == null || rankings.isEmpty()) {
            return null;
        }

        // A mode that is present is returned directly; if it is absent, highest chooses between
        // the best mode and null. With modeId null, the best mode is returned whatever highest is.
        if (modeId != null) {
            Ranking ranking = rankings.get(modeId);
            if (ranking != null) {
                return ranking;
            }
            if (!highest) {
                return null;
            }
        }

        return highest(rankings);
    }

    /** Badge for a ranking; retired rankings with a peak render as R. */
    public static Badge badgeOf(Ranking ranking) {
        if (ranking == null) {
            return null;
        }
        if (ranking.retired() && ranking.hasPeak()) {
            return badge(RETIRED_BADGES, ranking.peakTier(), ranking.peakPosition());
        }
        return badge(ACTIVE_BADGES, ranking.tier(), ranking.position());
    }

    public static void clear() {
        CACHE.clear();
    }

    private static Ranking highest(Map<String, Ranking> rankings) {
        Ranking best = null;
        for (Ranking ranking : rankings.values()) {
            // Strict less-than keeps the first ranking seen on equal weight, and map iteration
            // order is unspecified, so ties between modes resolve arbitrarily.
            if (best == null || ranking.weight() < best.weight()) {
                best = ranking;
            }
        }
        return best;
    }

    private static Badge badge(Badge[][] table, int tier, int position) {
        // Clamping keeps any input inside the table: tier 0 uses row 0, tier 12 uses row 8, and
        // position 3 uses column 1.
        int tierIndex = Mth.clamp(tier, MIN_TIER, MAX_TIER) - 1;
        int positionIndex = Mth.clamp(position, HIGH_POSITION, POSITION_COUNT - 1);
        return table[tierIndex][positionIndex];
    }

    private static Badge createBadge(String prefix, int tier, int position, int rgb) {
        // The label reads prefix, then H or L, then T and the tier; position 0 at tier 1 with no
        // prefix gives HT1.
        String label = prefix + (position == HIGH_POSITION ? HIGH_PREFIX : LOW_PREFIX) + TIER_PREFIX + tier;
        Color color = new Color(
                (rgb >> RED_SHIFT) & BYTE_MASK,
                (rgb >> GREEN_SHIFT) & BYTE_MASK,
                rgb & BYTE_MASK);
        // The stored rgb keeps only the low 24 bits, the same three channels passed to Color.
        return new Badge(label, color, rgb & RGB_MASK);
    }

    private static void request(UUID uuid) {
        // IN_FLIGHT.add returns false when the UUID is already outstanding; both the slot and the
        // UUID are released in complete's finally block.
        if (ACTIVE_REQUESTS.get() >= MAX_CONCURRENT_REQUESTS || !IN_FLIGHT.add(uuid)) {
            return;
        }
        ACTIVE_REQUESTS.incrementAndGet();

        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT) + ENDPOINT_FORMAT.formatted(uuid)))
                .timeout(REQUEST_TIMEOUT)
                .header(USER_AGENT_HEADER, USER_AGENT)
                .GET()
                .build();

        // whenComplete calls complete for both normal and exceptional completion, with failure set
        // only in the exceptional case.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, failure) -> complete(uuid, response, failure));
    }

    private static void complete(UUID uuid, HttpResponse<String> response, Throwable failure) {
        try {
            long now = System.currentTimeMillis();
            if (failure != null) {
                // Transport failures keep the previous rankings, if any, so the badge does not
                // vanish, and retry after two minutes.
                store(uuid, new Entry(staleOf(uuid), now + FAILURE_RETRY_MS));
                EvoLog.warn(LogCategory.NETWORK, REQUEST_FAILURE, failure.toString());
                return;
            }
            if (response.statusCode() == STATUS_NOT_FOUND) {
                // A 404 stores an empty map, which lookup treats as no ranking, and waits the
                // longer missing TTL.
                store(uuid, new Entry(Map.of(), now + MISSING_TTL_MS));
                return;
            }
            if (response.statusCode() != STATUS_OK) {
                // Other statuses are handled like transport failures: stale rankings are kept and
                // retried after two minutes.
                store(uuid, new Entry(staleOf(uuid), now + FAILURE_RETRY_MS));
                EvoLog.warn(LogCategory.NETWORK, STATUS_FAILURE, response.statusCode());
                return;
            }
            // Exceptions from parse fall through to the catch below, which also keeps the stale
            // rankings.
            store(uuid, new Entry(parse(response.body()), now + SUCCESS_TTL_MS));
        } catch (Exception exception) {
            store(uuid, new Entry(staleOf(uuid), System.currentTimeMillis() + FAILURE_RETRY_MS));
            EvoLog.warn(LogCategory.NETWORK, RESPONSE_FAILURE, exception);
        } finally {
            // Runs on every path, so the UUID and the concurrency slot are released even when
            // parsing or storing throws; without it the UUID could never be requested again.
            IN_FLIGHT.remove(uuid);
            ACTIVE_REQUESTS.decrementAndGet();
        }
    }

    private static Map<String, Ranking> staleOf(UUID uuid) {
        Entry entry = CACHE.get(uuid);
        return entry == null ? null : entry.rankings();
    }

    private static void store(UUID uuid, Entry entry) {
        if (CACHE.size() >= MAX_CACHE_ENTRIES) {
            // Dropping everything forces every player to be fetched again on their next lookup.
            CACHE.clear();
        }
        CACHE.put(uuid, entry);
    }

    private static Map<String, Ranking> parse(String json) {
        JsonElement root = JsonParser.parseString(json);
        // A top level that is not an object yields no rankings.
        if (!root.isJsonObject()) {
            return Map.of();
        }

        Map<String, Ranking> rankings = new HashMap<>();
        // Each top-level key is a mode id; values that are not objects, or whose tier is outside 1
        // to 9, are skipped.
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getValue().getAsJsonObject();
            int tier = intOf(object, KEY_TIER, 0);
            if (tier < MIN_TIER || tier > MAX_TIER) {
                continue;
            }
            rankings.put(entry.getKey(), new Ranking(
                    entry.getKey(),
                    tier,
                    intOf(object, KEY_POSITION, 0),
                    booleanOf(object, KEY_RETIRED),
                    intOf(object, KEY_PEAK_TIER, 0),
                    intOf(object, KEY_PEAK_POSITION, 0)));
        }
        // Map.copyOf returns an unmodifiable map, so the cached rankings cannot be altered by
        // readers.
        return Map.copyOf(rankings);
    }

    private static int intOf(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        // A missing, non-primitive or non-numeric value returns the fallback instead of throwing.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return value.getAsInt();
    }

    private static boolean booleanOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only a JSON true yields true; a missing or non-boolean value gives false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }
}
