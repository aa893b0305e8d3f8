/*
 * Finds lyrics for a track by searching YouTube Music's InnerTube API, choosing the best-scoring
 * song row and reading that song's lyrics panel. find drives the flow. bestMatch posts a
 * songs-filtered search and scores up to six rows. timedLyrics then resolves the song's lyrics
 * browseId through next and fetches browse with the Android client, mapping timed cues to lines.
 * If that yields nothing, plainLyrics repeats the next/browse pair with the web client and hands
 * the untimed text to LyricsEstimator. Every request body is built by request around a freshly
 * made client object, the tree walkers locate renderers anywhere in a response, and the class
 * keeps no mutable state.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyrics lookup through YouTube Music's InnerTube API. Two lookup paths:
 *
 * <ol>
 *   <li><b>Timed</b> - the best-scoring song from a songs-filtered
 *       {@code search} is resolved to its lyrics-panel browseId with the
 *       {@code ANDROID_MUSIC} client, and the panel's {@code timedLyricsData}
 *       cues are mapped to {@link LyricLine}s.
 *   <li><b>Plain</b> - the same song's lyrics panel is fetched with the
 *       {@code WEB_REMIX} client and the untimed text in its
 *       {@code musicDescriptionShelfRenderer} is turned into estimated lines
 *       by {@link LyricsEstimator}.
 * </ol>
 *
 * {@link #find(TrackQuery)} tries timed lyrics first and falls back to plain
 * lyrics; it returns {@link LyricsResult#NOT_FOUND} when both produce nothing.
 */
final class YouTubeMusicProvider {

    // InnerTube endpoints
    private static final String API_ROOT = System.getProperty("evo.ytmusic.url", "https://music.youtube.com") + "/youtubei/v1/";
    /**
     * Every endpoint URL is built as API_ROOT + endpoint name + API_SUFFIX, for example API_ROOT +
     * SEARCH + API_SUFFIX for the search call.
     */
    private static final String API_SUFFIX = "?prettyPrint=false";
    private static final String SEARCH = "search";
    private static final String NEXT = "next";
    private static final String BROWSE = "browse";
    // search params filter that scopes results to songs.
    private static final String SONGS_FILTER = "EgWKAQIIAWoKEAoQCRADEAQQBQ==";
    /**
     * Web client identity placed in context.client by webClient; it is sent with WEB_HEADERS on
     * the search call and on the plain path's next and browse calls.
     */
    private static final String WEB_CLIENT_NAME = "WEB_REMIX";
    private static final String WEB_CLIENT_VERSION = "1.20250101.01.00";
    /**
     * Android client identity placed in context.client by androidClient; it is sent with
     * ANDROID_HEADERS on the timed path's next and browse calls.
     */
    private static final String ANDROID_CLIENT_NAME = "ANDROID_MUSIC";
    private static final String ANDROID_CLIENT_VERSION = "7.27.52";
    private static final int ANDROID_SDK_VERSION = 34;
    private static final String ANDROID_OS_NAME = "Android";
    private static final String ANDROID_OS_VERSION = "14";
    private static final String LANGUAGE = "en";
    /**
     * Map.of yields an immutable map, so one instance is reused by every request that sends these
     * headers.
     */
    private static final Map<String, String> WEB_HEADERS = Map.of(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)"
                    + " Chrome/126.0 Safari/537.36",
            "Origin", "https://music.youtube.com");
    private static final Map<String, String> ANDROID_HEADERS = Map.of(
            "User-Agent",
            "com.google.android.apps.youtube.music/7.27.52 (Linux; U; Android 14) gzip");

    // song-result extraction
    private static final String LIST_ITEM = "musicResponsiveListItemRenderer";
    /**
     * Keys read from each search row: the videoId comes from playlistItemData, and each flex
     * column's text is built by joining its runs.
     */
    private static final String FLEX_COLUMNS = "flexColumns";
    private static final String FLEX_COLUMN = "musicResponsiveListItemFlexColumnRenderer";
    private static final String PLAYLIST_ITEM_DATA = "playlistItemData";
    private static final String VIDEO_ID = "videoId";
    private static final String TEXT = "text";
    private static final String RUNS = "runs";
    // browseId -> timed lyrics panel
    private static final String BROWSE_ID = "browseId";
    /**
     * findLyricsBrowseId treats only a browseId with this prefix as the lyrics panel; other
     * browseIds in the next response are passed over.
     */
    private static final String LYRICS_BROWSE_PREFIX = "MPLY";
    private static final String TIMED_LYRICS_DATA = "timedLyricsData";
    private static final String LYRIC_LINE = "lyricLine";
    /**
     * Cue bounds are read as strings and converted by parseLong, which turns absent or malformed
     * values into 0.
     */
    private static final String CUE_RANGE = "cueRange";
    private static final String CUE_START = "startTimeMilliseconds";
    private static final String CUE_END = "endTimeMilliseconds";
    // plain-lyrics path reads the description shelf instead of timedLyricsData.
    private static final String DESCRIPTION_SHELF = "musicDescriptionShelfRenderer";
    private static final String DESCRIPTION = "description";
    /** Separates an artist column's actual name from whatever trails it. */
    private static final String SUBTITLE_SEPARATOR = " \u2022 ";
    // shared duration parsing
    /** Parses YT Music's {@code m:ss} / {@code h:mm:ss} subtitle durations to total seconds. */
    private static final Pattern DURATION = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{2})");
    /**
     * Used by parseDuration, where h:mm:ss becomes h*3600 + mm*60 + ss.
     */
    private static final long SECONDS_PER_MINUTE = 60L;
    private static final long SECONDS_PER_HOUR = 3600L;
    /** Most search results scored when picking a match. */
    private static final int MAX_CANDIDATES = 6;

    /**
     * Not instantiable, since every entry point is static.
     */
    private YouTubeMusicProvider() {}

    /**
     * Picks the best-matching song and tries timed lyrics, then plain lyrics.
     *
     * @return timed lyrics when available, else estimated plain lyrics,
     *         or {@link LyricsResult#NOT_FOUND}.
     */
    static LyricsResult find(TrackQuery query) throws Exception {
        // An empty title returns before any network request is made.
        if (query.title().isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        // Null means the search response was null or no row scored above the floor.
        Match best = bestMatch(query);
        if (best == null) {
            return LyricsResult.NOT_FOUND;
        }
        // The timed result records the matched row's duration as parsed from search, which is 0
        // when the row showed no time.
        LyricsResult timed = timedLyrics(best.videoId(), best.durationSeconds());
        if (timed.found()) {
            return timed;
        }
        // Reuses the matched videoId but resolves the browseId again through the web client, and
        // passes the query's duration to LyricsEstimator rather than the matched row's.
        LyricsResult plain = plainLyrics(best.videoId(), query.durationSeconds());
        return plain.found() ? plain : LyricsResult.NOT_FOUND;
    }

    /**
     * Runs the {@code WEB_REMIX} songs-filtered search, scores the first results with {@link MatchScorer} and returns the
     * best videoId + its duration, or {@code null} if nothing scores above the floor.
     */
    private static Match bestMatch(TrackQuery query) throws Exception {
        JsonObject body = request(webClient());
        body.addProperty("query", query.searchText());
        body.addProperty("params", SONGS_FILTER);
        String json = LyricsHttp.postJson(API_ROOT + SEARCH + API_SUFFIX, WEB_HEADERS, body.toString());
        // A null response from LyricsHttp is treated as no match rather than as an error.
        if (json == null) {
            return null;
        }
        List<JsonObject> items = new ArrayList<>();
        // Rows are gathered in depth-first document order, so index 0 is the first row that
        // appears in the response.
        collect(JsonParser.parseString(json), LIST_ITEM, items);

        Match best = null;
        // A row must score strictly above 0.6 to be chosen, and each later pick must beat the
        // current best, so a tie keeps the earlier row.
        double bestScore = 0.6;
        // Only the first MAX_CANDIDATES collected rows are scored, skipped rows included; with 10
        // rows, indices 0 through 5 are examined.
        for (int i = 0; i < Math.min(items.size(), MAX_CANDIDATES); i++) {
            JsonObject item = items.get(i);
            String videoId = videoId(item);
            List<String> columns = columns(item);
            // Rows without a videoId or without any flex column are skipped but still count toward
            // the limit.
            if (videoId == null || columns.isEmpty()) {
                continue;
            }
            // Column 0 is scored as the title and column 1 as the artist; a row with one column is
            // scored with an empty artist and a duration of 0.
            String artistColumn = columns.size() > 1 ? columns.get(1) : "";
            // The artist column carries further subtitle text after the
            // separator; only the name is scored.
            String artistName = artistColumn.contains(SUBTITLE_SEPARATOR)
                    ? artistColumn.substring(0, artistColumn.indexOf(SUBTITLE_SEPARATOR))
                    : artistColumn;
            // The duration is parsed from the whole column, including the text after the
            // separator; "Artist • Album • 3:45" gives 225 seconds while the name scored is
            // "Artist".
            long durationSeconds = parseDuration(artistColumn);
            double score = MatchScorer.score(columns.get(0), artistName, durationSeconds, query);
            if (score > bestScore) {
                bestScore = score;
                best = new Match(videoId, durationSeconds);
            }
        }
        return best;
    }

    /**
     * {@code next(videoId)} → lyrics browseId → {@code browse(browseId)} →
     * {@code timedLyricsData} cues → {@link LyricLine}s.
     */
    private static LyricsResult timedLyrics(String videoId, long durationSeconds) throws Exception {
        // The browseId is resolved with the same Android client and headers that the browse call
        // below uses.
        String browseId = lyricsBrowseId(androidClient(), ANDROID_HEADERS, videoId);
        if (browseId == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject body = request(androidClient());
        body.addProperty(BROWSE_ID, browseId);
        String json = LyricsHttp.postJson(API_ROOT + BROWSE + API_SUFFIX, ANDROID_HEADERS, body.toString());
        if (json == null) {
            return LyricsResult.NOT_FOUND;
        }

        List<JsonObject> owners = new ArrayList<>();
        // collectOwners returns the object holding the array, so the array is read back by key;
        // only the first owner in document order is used.
        collectOwners(JsonParser.parseString(json), TIMED_LYRICS_DATA, owners);
        if (owners.isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        JsonArray lines = owners.get(0).getAsJsonArray(TIMED_LYRICS_DATA);
        List<LyricLine> parsed = new ArrayList<>(lines.size());
        for (JsonElement element : lines) {
            // Non-object entries, and lines missing lyricLine text or cueRange, are dropped one by
            // one instead of failing the whole result.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject line = element.getAsJsonObject();
            String text = string(line, LYRIC_LINE);
            JsonObject cues = line.getAsJsonObject(CUE_RANGE);
            if (text == null || cues == null) {
                continue;
            }
            String content = text.strip();
            // A missing or non-numeric end becomes 0, which makes end <= begin, so that line is
            // dropped below.
            long begin = parseLong(string(cues, CUE_START));
            long end = parseLong(string(cues, CUE_END));
            // Blank lines and cues of zero or negative length are skipped; a start of "12000" and
            // an end of "15500" give a line spanning 12000 to 15500 ms.
            if (content.isEmpty() || end <= begin) {
                continue;
            }
            parsed.add(new LyricLine(begin, end, content));
        }
        // List.copyOf hands Lyrics an unmodifiable list, and a panel whose lines were all skipped
        // counts as not found.
        return parsed.isEmpty()
                ? LyricsResult.NOT_FOUND
                : new LyricsResult(new Lyrics(List.copyOf(parsed)), LyricsOrigin.YOUTUBE_MUSIC, durationSeconds);
    }

    /**
     * {@code next(videoId)} → lyrics browseId → {@code browse(browseId)} → plain
     * lyrics text → estimated timed lines (see {@link LyricsEstimator}).
     */
    private static LyricsResult plainLyrics(String videoId, long durationSeconds) throws Exception {
        // Follows the same next-then-browse order as timedLyrics, but with the web client and
        // headers throughout.
        String browseId = lyricsBrowseId(webClient(), WEB_HEADERS, videoId);
        if (browseId == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject body = request(webClient());
        body.addProperty(BROWSE_ID, browseId);
        String json = LyricsHttp.postJson(API_ROOT + BROWSE + API_SUFFIX, WEB_HEADERS, body.toString());
        if (json == null) {
            return LyricsResult.NOT_FOUND;
        }

        List<JsonObject> shelves = new ArrayList<>();
        // collect returns the shelf object itself, and the runs of its description are joined into
        // one raw text block.
        collect(JsonParser.parseString(json), DESCRIPTION_SHELF, shelves);
        if (shelves.isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        // Only the first shelf is read; a shelf without description runs passes an empty string to
        // LyricsEstimator.
        String raw = runs(shelves.get(0).getAsJsonObject(DESCRIPTION));
        Lyrics lyrics = LyricsEstimator.estimate(raw, durationSeconds);
        // Empty estimated lyrics map to NOT_FOUND; otherwise the origin marks the lines as
        // estimated rather than timed.
        return lyrics.isEmpty()
                ? LyricsResult.NOT_FOUND
                : new LyricsResult(lyrics, LyricsOrigin.YOUTUBE_MUSIC_ESTIMATED, durationSeconds);
    }

    /**
     * Resolves a {@code videoId} to its lyrics-panel browseId through the given client.
     *
     * @return the {@code MPLY...} browseId, or {@code null} if none was found.
     */
    private static String lyricsBrowseId(JsonObject client, Map<String, String> headers, String videoId)
            throws Exception {
        // The body is context.client plus videoId; the caller chooses the client and headers, so
        // both lookup paths share this method.
        JsonObject body = request(client);
        body.addProperty(VIDEO_ID, videoId);
        String json = LyricsHttp.postJson(API_ROOT + NEXT + API_SUFFIX, headers, body.toString());
        // The whole next response is searched rather than a fixed path, so the lyrics entry is
        // found wherever it sits in the tree.
        return json == null ? null : findLyricsBrowseId(JsonParser.parseString(json));
    }

    /**
     * Depth-first search of the {@code /next} response for the first
     * {@code browseId} starting with {@code MPLY}.
     *
     * @return the browseId, or {@code null} if no {@code MPLY} id exists in
     *         the tree.
     */
    private static String findLyricsBrowseId(JsonElement node) {
        // An object's own browseId is checked before its children, so the first MPLY id in
        // pre-order wins and the walk stops there.
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            String id = string(object, BROWSE_ID);
            if (id != null && id.startsWith(LYRICS_BROWSE_PREFIX)) {
                return id;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String found = findLyricsBrowseId(entry.getValue());
                if (found != null) {
                    return found;
                }
            }
        } else if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                String found = findLyricsBrowseId(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Appends every JSON object keyed {@code key} anywhere in {@code node}'s tree. */
    private static void collect(JsonElement node, String key, List<JsonObject> out) {
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            JsonElement hit = object.get(key);
            // Matches whose value is not an object are ignored; the loop below still recurses into
            // a matched value, so nested objects under the same key are appended after their
            // parent.
            if (hit != null && hit.isJsonObject()) {
                out.add(hit.getAsJsonObject());
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collect(entry.getValue(), key, out);
            }
        } else if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                collect(child, key, out);
            }
        }
    }

    /**
     * Appends the <em>object that directly owns</em> an array field {@code key} anywhere in
     * {@code node}'s tree, rather than the field's value.
     */
    private static void collectOwners(JsonElement node, String key, List<JsonObject> out) {
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            JsonElement hit = object.get(key);
            // Owners are appended only when the value is an array; recursion continues into that
            // array, so nested owners follow their parent in the list.
            if (hit != null && hit.isJsonArray()) {
                out.add(object);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collectOwners(entry.getValue(), key, out);
            }
        } else if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                collectOwners(child, key, out);
            }
        }
    }

    /**
     * Returns playlistItemData.videoId of a search row, or null when either is absent or the id is
     * not a primitive.
     */
    private static String videoId(JsonObject songRenderer) {
        JsonObject playlistItemData = songRenderer.getAsJsonObject(PLAYLIST_ITEM_DATA);
        return playlistItemData == null ? null : string(playlistItemData, VIDEO_ID);
    }

    /**
     * Builds one string per object element in order; an element lacking the column renderer adds
     * an empty string so later columns keep their positions, while non-object elements add
     * nothing.
     */
    private static List<String> columns(JsonObject songRenderer) {
        List<String> columns = new ArrayList<>();
        JsonArray flexColumns = songRenderer.getAsJsonArray(FLEX_COLUMNS);
        if (flexColumns == null) {
            return columns;
        }
        for (JsonElement element : flexColumns) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject column =
                    element.getAsJsonObject().getAsJsonObject(FLEX_COLUMN);
            columns.add(column == null ? "" : runs(column.getAsJsonObject(TEXT)));
        }
        return columns;
    }

    /** Concatenates a {@code text.runs[]} cell into a single string. */
    private static String runs(JsonObject text) {
        // Null text or missing runs give an empty string rather than null, so callers can use the
        // result directly.
        if (text == null) {
            return "";
        }
        JsonArray runs = text.getAsJsonArray(RUNS);
        if (runs == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (JsonElement element : runs) {
            if (element.isJsonObject()) {
                String run = string(element.getAsJsonObject(), TEXT);
                if (run != null) {
                    out.append(run);
                }
            }
        }
        return out.toString();
    }

    /** YT Music song rows use {@code m:ss} / {@code h:mm:ss}, not seconds; the last match wins. */
    private static long parseDuration(String subtitle) {
        // Starts at 0, so a subtitle with no time in it returns 0.
        long total = 0L;
        Matcher matcher = DURATION.matcher(subtitle);
        // Each match overwrites total, so the last time in the subtitle wins; "1:02:03" gives 3600
        // + 120 + 3 = 3723, and "3:45" gives 225.
        while (matcher.find()) {
            long hours = matcher.group(1) == null ? 0L : Long.parseLong(matcher.group(1));
            total = hours * SECONDS_PER_HOUR
                    + Long.parseLong(matcher.group(2)) * SECONDS_PER_MINUTE
                    + Long.parseLong(matcher.group(3));
        }
        return total;
    }

    /** Lenient millisecond-string parse ({@code "240000"}), {@code 0} on absent/non-numeric input. */
    private static long parseLong(String value) {
        try {
            // Surrounding whitespace is stripped first, so " 240000 " parses to 240000.
            return value == null ? 0L : Long.parseLong(value.strip());
        } catch (NumberFormatException fallback) {
            return 0L;
        }
    }

    /**
     * Returns the primitive's string form, or null when the key is absent or holds an object, an
     * array or JSON null.
     */
    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    /** {@code {"context":{"client":...}}} — every endpoint shares this shape. */
    private static JsonObject request(JsonObject client) {
        // The client object is added by reference, and every caller passes one it has just built.
        JsonObject context = new JsonObject();
        context.add("client", client);
        JsonObject body = new JsonObject();
        body.add("context", context);
        return body;
    }

    /** {@code WEB_REMIX} client used for search and the plain-lyrics lookup. */
    private static JsonObject webClient() {
        JsonObject client = new JsonObject();
        client.addProperty("clientName", WEB_CLIENT_NAME);
        client.addProperty("clientVersion", WEB_CLIENT_VERSION);
        // hl requests text in LANGUAGE.
        client.addProperty("hl", LANGUAGE);
        return client;
    }

    /**
     * Builds a new ANDROID_MUSIC client with SDK and OS fields beside name, version and hl; it is
     * used only on the timed path.
     */
    private static JsonObject androidClient() {
        JsonObject client = new JsonObject();
        client.addProperty("clientName", ANDROID_CLIENT_NAME);
        client.addProperty("clientVersion", ANDROID_CLIENT_VERSION);
        client.addProperty("androidSdkVersion", ANDROID_SDK_VERSION);
        client.addProperty("osName", ANDROID_OS_NAME);
        client.addProperty("osVersion", ANDROID_OS_VERSION);
        client.addProperty("hl", LANGUAGE);
        return client;
    }

    /** A chosen search result: its videoId and the duration parsed from its subtitle. */
    private record Match(String videoId, long durationSeconds) {}
}
