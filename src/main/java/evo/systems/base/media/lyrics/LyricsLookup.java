/*
 * Finds time-synced lyrics for the current track and parses them into timed lines. lookup is
 * called with each media snapshot and returns a memoized result when nothing has changed;
 * otherwise it asks resolve. resolve checks a small LRU cache and queues a load on a single
 * background thread when the track is unknown or its retry time has passed. load calls fetch,
 * which tries an exact get request and then a free-text search, and stores either the parsed
 * Lyrics or a timed retry marker. store bumps generation so that the next lookup reads the cache
 * again, and until a load finishes, lookup returns null.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.security.VmRuntime;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricsLookup {

    private static final LyricsLookup INSTANCE = new LyricsLookup();
    /** Root of the LRCLIB API; the evo.lrclib.url property points it at another server. */
    private static final String API_ROOT = System.getProperty("evo.lrclib.url", "https://lrclib.net");
    private static final String GET_ENDPOINT = API_ROOT + "/api/get?";
    private static final String SEARCH_ENDPOINT = API_ROOT + "/api/search?";
    private static final String ARTIST_PARAM = "artist_name=";
    private static final String TRACK_PARAM = "track_name=";
    private static final String DURATION_PARAM = "duration=";
    private static final String QUERY_PARAM = "q=";
    private static final String PARAM_JOINER = "&";
    private static final String QUERY_SEPARATOR = " ";
    private static final String SYNCED_FIELD = "syncedLyrics";
    private static final String DURATION_FIELD = "duration";
    private static final String LINE_BREAK = "\n";
    /**
     * Matches a bracketed time of one to three minute digits and one or two second digits, plus an
     * optional one to three digit fraction after a dot or a colon. Tags made of letters never
     * match.
     */
    private static final Pattern TIMESTAMP =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    private static final int FRACTION_DIGITS_MILLIS = 3;
    private static final int DECIMAL_BASE = 10;
    private static final long MILLIS_PER_SECOND = 1_000L;
    private static final long SECONDS_PER_MINUTE = 60L;
    /**
     * A search result within 4 seconds of the track length counts as a duration match.
     */
    private static final double DURATION_TOLERANCE_SECONDS = 4.0;
    private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int READ_TIMEOUT_MILLIS = 6_000;
    private static final int MAX_JSON_BYTES = 1024 * 1024;
    private static final int MAX_LINE_LENGTH = 160;
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String USER_AGENT = "EvoVis (https://www.visualizer.example)";
    private static final String WORKER_THREAD_NAME = "Evo-Lyrics";
    private static final int CACHE_CAPACITY = 48;
    /**
     * A fetch that finds nothing is retried after five minutes, and one that throws is retried
     * after 30 seconds.
     */
    private static final long MISS_RETRY_MILLIS = 300_000L;
    private static final long FAILURE_RETRY_MILLIS = 30_000L;
    /**
     * How long lookup keeps returning a null result for the same track before it asks the cache
     * again.
     */
    private static final long RECHECK_MILLIS = 1_000L;
    private static final String FETCH_FAILURE = "Lyrics lookup failed for {}";
    private static final String TASK_REJECTED = "Lyrics worker rejected a lookup";

    /**
     * A single daemon thread at the lowest priority runs loads one at a time in submission order.
     * A slow server therefore delays later tracks, and the thread never keeps the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, WORKER_THREAD_NAME);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    // Access-ordered map that evicts the least recently used track once over capacity.
    private final Map<String, CacheEntry> cache = new LinkedHashMap<>(CACHE_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
            return size() > CACHE_CAPACITY;
        }
    };

    // Bumped whenever a lookup result is stored, so the memoized last result is re-read from the cache.
    private volatile int generation;
    private String lastKey = "";
    /**
     * Starts at -1 while generation starts at 0, so the first lookup always resolves, even if its
     * key equals the empty lastKey.
     */
    private int lastGeneration = -1;
    private long lastResolveAt;
    private Lyrics lastLyrics;

    private LyricsLookup() {
    }

    public static LyricsLookup getInstance() {
        return (LyricsLookup) VmRuntime.exec(new Object[0], "VM#19", new String[] { "evo/systems/base/media/lyrics/LyricsLookup\0INSTANCE\0Levo/systems/base/media/lyrics/LyricsLookup;" });
    }

    /**
     * Returns null when the snapshot has no track or when the lyrics are not known yet.
     */
    public Lyrics lookup(MediaSnapshot snapshot) {
        if (!snapshot.hasTrack()) {
            return null;
        }

        var key = snapshot.trackKey();
        var now = System.currentTimeMillis();
        // generation is read before resolve runs. A store that lands during this call therefore
        // leaves lastGeneration behind, which forces the next call to resolve.
        var currentGeneration = generation;

        // Fast path for the same track with no store since the last resolve. Found lyrics are
        // reused without limit, but a null result is reused for at most RECHECK_MILLIS: after a
        // null resolved at 10,000, a call at 10,600 returns null again and a call at 11,000
        // resolves.
        if (key.equals(lastKey)
                && lastGeneration == currentGeneration
                && (lastLyrics != null || now - lastResolveAt < RECHECK_MILLIS)) {
            return lastLyrics;
        }

        var lyrics = resolve(key, snapshot, now);
        lastKey = key;
        lastGeneration = currentGeneration;
        lastResolveAt = now;
        lastLyrics = lyrics;
        return lyrics;
    }

    private Lyrics resolve(String key, MediaSnapshot snapshot, long now) {
        // Even the get is done under the lock, because a get on an access-ordered map reorders its
        // entries.
        synchronized (cache) {
            var cached = cache.get(key);
            // Cached lyrics, a load in flight, or a miss or failure whose retryAt is still ahead
            // all return the cached value, which is null in the last three cases. Only a missing
            // entry or an expired miss or failure starts a new load.
            if (cached != null && (cached.lyrics() != null || cached.pending() || now < cached.retryAt())) {
                return cached.lyrics();
            }
            // The pending marker goes in before the task is queued, so a second resolve for the
            // same key won't queue a duplicate load.
            cache.put(key, CacheEntry.PENDING);
        }

        var artist = snapshot.artist();
        var title = snapshot.title();
        var duration = snapshot.durationMillis();
        try {
            worker.execute(() -> load(key, artist, title, duration));
        } catch (RejectedExecutionException e) {
            EvoLog.warn(LogCategory.MEDIA, TASK_REJECTED, e);
            store(key, null, now + FAILURE_RETRY_MILLIS);
        }
        return null;
    }

    /**
     * Found lyrics are kept whatever retryAt says, because resolve returns any non-null lyrics
     * before it checks the time. Exceptions include malformed JSON.
     */
    private void load(String key, String artist, String title, long durationMillis) {
        Lyrics lyrics;
        long retryAt;
        try {
            lyrics = fetch(artist, title, durationMillis);
            retryAt = System.currentTimeMillis() + MISS_RETRY_MILLIS;
        } catch (Exception e) {
            EvoLog.warn(LogCategory.MEDIA, FETCH_FAILURE, title, e);
            lyrics = null;
            retryAt = System.currentTimeMillis() + FAILURE_RETRY_MILLIS;
        }
        store(key, lyrics, retryAt);
    }

    private void store(String key, Lyrics lyrics, long retryAt) {
        synchronized (cache) {
            cache.put(key, new CacheEntry(lyrics, false, retryAt));
        }
        // Incremented after the entry is stored, so a lookup that sees the new generation and then
        // takes the lock finds the new entry.
        generation++;
    }

    /** Tries the exact-match endpoint first, then falls back to a free-text search. */
    private static Lyrics fetch(String artist, String title, long durationMillis) throws Exception {
        // With no artist, only the free-text search is tried.
        if (!artist.isEmpty()) {
            var params = new StringBuilder(GET_ENDPOINT)
                    .append(ARTIST_PARAM).append(encode(artist))
                    .append(PARAM_JOINER).append(TRACK_PARAM).append(encode(title));
            // Duration is sent in whole seconds and truncated, so 215,900 ms becomes 215. Zero or
            // a negative value means unknown, and the parameter is left out.
            if (durationMillis > 0) {
                params.append(PARAM_JOINER).append(DURATION_PARAM).append(durationMillis / MILLIS_PER_SECOND);
            }
            // A non-200 status gives null here and falls through to the search, as does an object
            // without synced lyrics.
            var json = requestJson(params.toString());
            if (json != null) {
                var root = JsonParser.parseString(json);
                if (root.isJsonObject()) {
                    var direct = parse(syncedOf(root.getAsJsonObject()));
                    if (direct != null) {
                        return direct;
                    }
                }
            }
        }

        // The query is the artist and title separated by a space, or the title alone.
        var query = artist.isEmpty() ? title : artist + QUERY_SEPARATOR + title;
        var json = requestJson(SEARCH_ENDPOINT + QUERY_PARAM + encode(query));
        if (json == null) {
            return null;
        }
        // JsonParser throws on malformed text, and load treats that exception as a failure.
        var root = JsonParser.parseString(json);
        return root.isJsonArray() ? bestMatch(root.getAsJsonArray(), durationMillis) : null;
    }

    /** Prefers the first result whose duration is within tolerance, otherwise the first result with synced lyrics. */
    private static Lyrics bestMatch(JsonArray results, long durationMillis) {
        String fallback = null;
        // For a 215,000 ms track the target is 215.0. Results lasting 221 and 213 seconds are off
        // by 6 and 2, so the first is kept only as the fallback and the second is returned.
        var target = durationMillis / (double) MILLIS_PER_SECOND;
        for (var element : results) {
            if (!element.isJsonObject()) {
                continue;
            }
            var object = element.getAsJsonObject();
            var synced = syncedOf(object);
            if (synced == null) {
                continue;
            }
            // Without a known track length or a result duration no result can match on time, so
            // the first result with synced lyrics becomes the fallback.
            if (durationMillis > 0 && object.has(DURATION_FIELD) && !object.get(DURATION_FIELD).isJsonNull()) {
                if (Math.abs(object.get(DURATION_FIELD).getAsDouble() - target) <= DURATION_TOLERANCE_SECONDS) {
                    return parse(synced);
                }
                if (fallback == null) {
                    fallback = synced;
                }
            } else {
                if (fallback == null) {
                    fallback = synced;
                }
            }
        }
        return parse(fallback);
    }

    private static String syncedOf(JsonObject object) {
        var element = object.get(SYNCED_FIELD);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Blank synced text counts as absent.
        var text = element.getAsString();
        return text.isBlank() ? null : text;
    }

    /**
     * Turns LRC text into parallel arrays of times and lines. Returns null for null input or when
     * no line has a leading timestamp.
     */
    static Lyrics parse(String lrc) {
        if (lrc == null) {
            return null;
        }

        // Each entry holds a timestamp and the index of its text in lines.
        var positions = new ArrayList<long[]>();
        var lines = new ArrayList<String>();
        for (var raw : lrc.split(LINE_BREAK)) {
            var matcher = TIMESTAMP.matcher(raw);
            var times = new ArrayList<Long>(1);
            var cursor = 0;
            // Only consecutive timestamps at the start of the line count.
            while (matcher.find() && matcher.start() == cursor) {
                times.add(toMillis(matcher));
                cursor = matcher.end();
            }
            if (times.isEmpty()) {
                continue;
            }
            // The text after the last leading timestamp, stripped and capped at 160 characters; it
            // may be empty.
            var text = clean(raw.substring(cursor));
            for (long at : times) {
                // Each timestamp gets its own entry, so a line sung several times appears at each
                // of its times.
                positions.add(new long[] { at, lines.size() });
                lines.add(text);
            }
        }
        if (positions.isEmpty()) {
            return null;
        }
        // The entries are reordered through VmRuntime.exec, and the binary search in indexAt needs
        // the times to end up ascending.
        positions.sort((first, second) -> (int) VmRuntime.exec(new Object[] { first, second }, "VM#21", new String[] { "java/lang/Long\0compare\0(JJ)I" }));
        var times = new long[positions.size()];
        var text = new String[positions.size()];
        for (var i = 0; i < positions.size(); i++) {
            times[i] = positions.get(i)[0];
            text[i] = lines.get((int) positions.get(i)[1]);
        }
        return new Lyrics(times, text);
    }

    private static long toMillis(Matcher matcher) {
        var minutes = Long.parseLong(matcher.group(1));
        var seconds = Long.parseLong(matcher.group(2));
        var fraction = 0L;
        var digits = matcher.group(3);
        if (digits != null) {
            // Scale hundredths or tenths up to milliseconds.
            fraction = Long.parseLong(digits);
            for (var i = digits.length(); i < FRACTION_DIGITS_MILLIS; i++) {
                fraction *= DECIMAL_BASE;
            }
        }
        // The time [01:02.5] scales the fraction 5 to 500, giving (60 + 2) * 1000 + 500 = 62,500
        // ms, while [01:02.05] scales 5 to 50.
        return (minutes * SECONDS_PER_MINUTE + seconds) * MILLIS_PER_SECOND + fraction;
    }

    private static String clean(String text) {
        var stripped = text.strip();
        return stripped.length() > MAX_LINE_LENGTH ? stripped.substring(0, MAX_LINE_LENGTH) : stripped;
    }

    private static String encode(String value) {
        return (String) VmRuntime.exec(new Object[] { value }, "VM#20", new String[] { "java/nio/charset/StandardCharsets\0UTF_8\0Ljava/nio/charset/Charset;", "java/net/URLEncoder\0encode\0(Ljava/lang/String;Ljava/nio/charset/Charset;)Ljava/lang/String;" });
    }

    private static String requestJson(String url) throws Exception {
        // Sends a GET with a fixed User-Agent. Any status other than 200 yields null, which fetch
        // treats as no result, and the body is cut off at 1 MiB.
        var connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (var stream = connection.getInputStream()) {
                return new String(stream.readNBytes(MAX_JSON_BYTES), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Timed lyric lines with start times in milliseconds. times and lines have the same length,
     * and index i in one belongs with index i in the other.
     */
    public static final class Lyrics {

        private final long[] times;
        private final String[] lines;

        private Lyrics(long[] times, String[] lines) {
            this.times = times;
            this.lines = lines;
        }

        /** Returns the last line starting at or before the position, or -1 before the first line. */
        public int indexAt(long positionMillis) {
            // With times 1000 and 5000, position 3000 is not found, so binarySearch returns -2 and
            // the result is 0. Position 500 gives -1 and the result is -1.
            var found = Arrays.binarySearch(times, positionMillis);
            if (found >= 0) {
                // Several lines can share one time, and stepping forward from the match returns
                // the last of them.
                while (found + 1 < times.length && times[found + 1] == positionMillis) {
                    found++;
                }
                return found;
            }
            return -found - 2;
        }

        public String line(int index) {
            return lines[index];
        }

        public long start(int index) {
            return times[index];
        }

        /**
         * The last line runs for durationMillis after its start, so a start of 5000 with
         * durationMillis 3000 gives 8000.
         */
        public long end(int index, long durationMillis) {
            return index + 1 < times.length ? times[index + 1] : times[index] + durationMillis;
        }
    }

    private record CacheEntry(Lyrics lyrics, boolean pending, long retryAt) {

        /**
         * Shared marker for a load in flight. resolve checks its pending flag, and its retryAt of
         * Long.MAX_VALUE never expires.
         */
        private static final CacheEntry PENDING = new CacheEntry(null, true, Long.MAX_VALUE);
    }
}
