/*
 * Looks a track up with two HTTP calls to a public music service. First a search by the query's
 * search text, scored song by song through MatchScorer, then a lyric request for the single best
 * song id. The returned LRC text is parsed and stripped of credit lines. Every dead end returns
 * NOT_FOUND: no title, a null body, no song list, no song above the minimum or no lyric lines
 * left. Exceptions from HTTP or JSON parsing propagate to the caller.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Lyrics from NetEase Cloud Music. */
final class NeteaseProvider {

    /** Root of the NetEase API; the evo.netease.url property points it at another server. */
    private static final String API_ROOT = System.getProperty("evo.netease.url", "https://music.163.com");
    /**
     * A search returns at most ten songs; %s takes the URL-encoded query text.
     */
    private static final String SEARCH_ENDPOINT =
            API_ROOT + "/api/cloudsearch/pc?type=1&limit=10&offset=0&s=%s";
    private static final String LYRIC_ENDPOINT =
            API_ROOT + "/api/song/lyric?os=pc&lv=-1&kv=-1&tv=-1&id=%d";

    // Browser-like headers sent with every request.
    private static final Map<String, String> HEADERS = Map.of(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                            + "(KHTML, like Gecko) Chrome/126.0 Safari/537.36",
                    "Referer", "https://music.163.com/");

    /**
     * JSON keys read from the search and lyric responses.
     */
    private static final String RESULT = "result";
    private static final String SONGS = "songs";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String ARTISTS = "ar";
    private static final String DURATION = "dt";
    private static final String LRC = "lrc";
    private static final String LYRIC = "lyric";
    private static final String ARTIST_SEPARATOR = ", ";
    private static final long MILLIS_PER_SECOND = 1000L;

    /** Credit lines ("作词 : …", "Composer: …") that are dropped from the lyrics. */
    private static final Pattern CREDIT_LINE = Pattern.compile(
            "^\\s*(?:作词|作曲|编曲|制作人|混音|母带|录音|和声|吉他|贝斯|鼓|监制|出品|发行"
                    + "|OP|SP|Lyrics|Composer|Producer|Arranger)\\s*[:：].*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private NeteaseProvider() {
    }

    static LyricsResult find(TrackQuery query) throws Exception {
        // Without a title no request is sent.
        if (query.title().isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }

        // A null body ends the lookup as NOT_FOUND rather than as an error.
        String searchBody = LyricsHttp.get(SEARCH_ENDPOINT.formatted(LyricsHttp.encode(query.searchText())), HEADERS);
        if (searchBody == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject result = JsonParser.parseString(searchBody).getAsJsonObject().getAsJsonObject(RESULT);
        // A response without a result object or songs array is treated as no match.
        JsonArray songs = result == null ? null : result.getAsJsonArray(SONGS);
        if (songs == null) {
            return LyricsResult.NOT_FOUND;
        }

        // Pick the best-scoring song that beats the minimum score.
        long track = -1;
        long trackDurationSeconds = 0;
        // Starting at MIN_SCORE means a song must score strictly above 0.6. A later song with an
        // equal score does not replace an earlier one.
        double bestScore = MatchScorer.MIN_SCORE;
        for (JsonElement song : songs) {
            if (!song.isJsonObject()) {
                continue;
            }
            JsonObject candidate = song.getAsJsonObject();
            // The duration field is divided by 1000, so 215400 becomes 215. A missing field gives
            // 0, which skips the duration adjustment in MatchScorer.
            long durationSeconds = candidate.has(DURATION) ? candidate.get(DURATION).getAsLong() / MILLIS_PER_SECOND : 0L;
            double score = MatchScorer.score(string(candidate, NAME), artists(candidate), durationSeconds, query);
            if (score > bestScore) {
                bestScore = score;
                track = candidate.get(ID).getAsLong();
                trackDurationSeconds = durationSeconds;
            }
        }
        // Still -1 only when no song beat the minimum.
        if (track < 0) {
            return LyricsResult.NOT_FOUND;
        }

        String lyricBody = LyricsHttp.get(LYRIC_ENDPOINT.formatted(track), HEADERS);
        if (lyricBody == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject lrc = JsonParser.parseString(lyricBody).getAsJsonObject().getAsJsonObject(LRC);
        // A missing lrc object passes null to the parser. Credit lines are filtered after parsing.
        Lyrics lyrics = withoutCredits(LrcFormat.parse(lrc == null ? null : string(lrc, LYRIC)));
        if (lyrics.isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        // Carries the matched song's length, which the caller compares with the playing track.
        return new LyricsResult(lyrics, LyricsOrigin.NETEASE, trackDurationSeconds);
    }

    /** Lyrics with credit lines filtered out; empty if nothing else remains. */
    private static Lyrics withoutCredits(Lyrics lyrics) {
        // Allocated on the first kept line, so lyrics made only of credits come back as
        // Lyrics.EMPTY.
        List<LyricLine> kept = null;
        List<LyricLine> source = lyrics.lines();
        for (LyricLine line : source) {
            if (CREDIT_LINE.matcher(line.text()).matches()) {
                continue;
            }
            if (kept == null) {
                kept = new ArrayList<>(source.size());
            }
            kept.add(line);
        }
        if (kept == null) {
            return Lyrics.EMPTY;
        }
        // List.copyOf hands Lyrics an unmodifiable list.
        return new Lyrics(List.copyOf(kept));
    }

    /**
     * Joins credited names with ", ", skipping non-object or nameless entries. A missing array
     * gives "", which scores 0 against a non-empty query artist and so fails the artist gate.
     */
    private static String artists(JsonObject song) {
        return names(song.getAsJsonArray(ARTISTS));
    }

    /** The credited names of an artists array, as artists joins them; YandexMusicProvider shares it. */
    static String names(JsonArray artists) {
        if (artists == null) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        for (JsonElement artist : artists) {
            if (artist.isJsonObject()) {
                String name = string(artist.getAsJsonObject(), NAME);
                if (name != null) {
                    if (!joined.isEmpty()) {
                        joined.append(ARTIST_SEPARATOR);
                    }
                    joined.append(name);
                }
            }
        }
        return joined.toString();
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Null for a missing or non-primitive value; a numeric value comes back as its text.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
