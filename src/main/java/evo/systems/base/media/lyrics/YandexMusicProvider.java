/*
 * Looks a track up in Yandex Music with the token YandexAuth keeps, in two calls to its API: a
 * track search by the query's search text, scored song by song through MatchScorer among the songs
 * that have synced lyrics, then the lyrics of the best song in LRC form, whose answer names the
 * file to download. Every call sends the token it was given; a 401 answer hands that token to
 * YandexAuth.rejected and ends the lookup as NOT_FOUND. Other dead ends return NOT_FOUND too, and
 * exceptions from HTTP or JSON parsing propagate to the caller.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.util.Map;

/** Lyrics from the signed-in user's Yandex Music account. */
final class YandexMusicProvider {

    /** Root of the Yandex Music API; the evo.yandex.url property points it at another server. */
    private static final String API_ROOT = System.getProperty("evo.yandex.url", "https://api.music.yandex.net");
    private static final String SEARCH_ENDPOINT = API_ROOT + "/search?type=track&page=0&text=%s";
    private static final String LYRICS_ENDPOINT = API_ROOT + "/tracks/%s/lyrics?format=LRC";

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String TOKEN_PREFIX = "OAuth ";

    /**
     * JSON keys read from the search and lyrics answers.
     */
    private static final String RESULT = "result";
    private static final String TRACKS = "tracks";
    private static final String RESULTS = "results";
    private static final String ID = "id";
    private static final String TITLE = "title";
    private static final String ARTISTS = "artists";
    private static final String DURATION = "durationMs";
    private static final String LYRICS_INFO = "lyricsInfo";
    private static final String HAS_SYNCED = "hasAvailableSyncLyrics";
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final long MILLIS_PER_SECOND = 1000L;

    private YandexMusicProvider() {
    }

    static LyricsResult find(TrackQuery query, String token) throws Exception {
        if (query.title().isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        Map<String, String> headers = Map.of(AUTHORIZATION_HEADER, TOKEN_PREFIX + token);

        String searchBody = get(SEARCH_ENDPOINT.formatted(LyricsHttp.encode(query.searchText())), headers, token);
        if (searchBody == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject result = JsonParser.parseString(searchBody).getAsJsonObject().getAsJsonObject(RESULT);
        JsonObject tracks = result == null ? null : result.getAsJsonObject(TRACKS);
        JsonArray songs = tracks == null ? null : tracks.getAsJsonArray(RESULTS);
        if (songs == null) {
            return LyricsResult.NOT_FOUND;
        }

        // Only songs with synced lyrics are scored; a song must score strictly above the minimum,
        // and a later equal score does not replace an earlier one.
        String track = null;
        long trackDurationSeconds = 0L;
        double bestScore = MatchScorer.MIN_SCORE;
        for (JsonElement song : songs) {
            if (!song.isJsonObject()) {
                continue;
            }
            JsonObject candidate = song.getAsJsonObject();
            JsonObject lyricsInfo = candidate.getAsJsonObject(LYRICS_INFO);
            if (lyricsInfo == null || !lyricsInfo.has(HAS_SYNCED) || !lyricsInfo.get(HAS_SYNCED).getAsBoolean()) {
                continue;
            }
            long durationSeconds = candidate.has(DURATION) ? candidate.get(DURATION).getAsLong() / MILLIS_PER_SECOND : 0L;
            double score = MatchScorer.score(NeteaseProvider.string(candidate, TITLE),
                    NeteaseProvider.names(candidate.getAsJsonArray(ARTISTS)), durationSeconds, query);
            if (score > bestScore && NeteaseProvider.string(candidate, ID) != null) {
                bestScore = score;
                track = NeteaseProvider.string(candidate, ID);
                trackDurationSeconds = durationSeconds;
            }
        }
        if (track == null) {
            return LyricsResult.NOT_FOUND;
        }

        String lyricsBody = get(LYRICS_ENDPOINT.formatted(LyricsHttp.encode(track)), headers, token);
        if (lyricsBody == null) {
            return LyricsResult.NOT_FOUND;
        }
        JsonObject lyricsResult = JsonParser.parseString(lyricsBody).getAsJsonObject().getAsJsonObject(RESULT);
        String downloadUrl = lyricsResult == null ? null : NeteaseProvider.string(lyricsResult, DOWNLOAD_URL);
        if (downloadUrl == null) {
            return LyricsResult.NOT_FOUND;
        }
        // The file itself is fetched without the token.
        Lyrics lyrics = LrcFormat.parse(LyricsHttp.get(downloadUrl, Map.of()));
        if (lyrics.isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        return new LyricsResult(lyrics, LyricsOrigin.YANDEX_MUSIC, trackDurationSeconds);
    }

    /**
     * The body of a 200 answer, or null for 404; a 401 means the server rejected the token that
     * was sent, which YandexAuth then forgets, and also gives null. Other statuses throw.
     */
    private static String get(String url, Map<String, String> headers, String token) throws Exception {
        LyricsHttp.Response response = LyricsHttp.fetch(url, headers);
        if (response.status() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            YandexAuth.getInstance().rejected(token);
            return null;
        }
        return LyricsHttp.expectOk(response);
    }
}
