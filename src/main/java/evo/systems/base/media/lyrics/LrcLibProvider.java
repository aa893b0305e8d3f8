/*
 * Looks up lyrics for a TrackQuery over HTTP. find first tries an exact get that carries the
 * duration. It then runs up to four searches, scores each returned object through score and
 * MatchScorer, and keeps the best one above a fixed bar. toResult turns the winner into a
 * LyricsResult: synced text is parsed by LrcFormat, and plain text is spread over time by
 * LyricsEstimator. One Attempts instance records every request, the get included, so find throws
 * only when nothing was found and all requests failed.
 */
package evo.systems.base.media.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * lrclib.net: free, keyless, LRC-native, with {@code syncedLyrics} directly.
 *
 * <p>A timed get hit is taken as it is; a search result must clear the
 * confidence bar.
 */
final class LrcLibProvider {

    /** Root of the LRCLIB API; the evo.lrclib.url property points it at another server. */
    private static final String API_ROOT = System.getProperty("evo.lrclib.url", "https://lrclib.net");
    private static final String GET_ENDPOINT =
            API_ROOT + "/api/get?artist_name=%s&track_name=%s&duration=%d";
    private static final String FIELD_SEARCH_ENDPOINT =
            API_ROOT + "/api/search?track_name=%s&artist_name=%s";
    private static final String TRACK_SEARCH_ENDPOINT =
            API_ROOT + "/api/search?track_name=%s";
    private static final String QUERY_ENDPOINT =
            API_ROOT + "/api/search?q=%s";

    private static final String SYNCED_FIELD = "syncedLyrics";
    private static final String PLAIN_FIELD = "plainLyrics";
    private static final String TRACK_FIELD = "trackName";
    private static final String ARTIST_FIELD = "artistName";
    private static final String DURATION_FIELD = "duration";
    private static final String INSTRUMENTAL_FIELD = "instrumental";

    private static final Map<String, String> HEADERS = Map.of(
            "User-Agent", "EvoVis (https://www.vis-client.example)");

    /** Nudges a timed candidate above an otherwise equal plain one. */
    private static final double SYNCED_BONUS = 0.08;

    private LrcLibProvider() {
    }

    static LyricsResult find(TrackQuery query) throws Exception {
        if (query.title().isEmpty()) {
            return LyricsResult.NOT_FOUND;
        }
        // Shared by the get and every search. A null body means that request left nothing to parse
        // and is skipped.
        LyricsHttp.Attempts failures = new LyricsHttp.Attempts();

        // Get is the only lookup that accepts a duration, so it is tried first
        // when artist and duration are known. Only a timed answer is taken from
        // it; anything else falls through to search.
        if (!query.artist().isEmpty() && query.durationSeconds() > 0) {
            String url = String.format(GET_ENDPOINT,
                    LyricsHttp.encode(query.artist()),
                    LyricsHttp.encode(query.title()),
                    query.durationSeconds());
            String body = failures.get(url, HEADERS);
            if (body != null) {
                // A body that is not valid JSON makes the parser throw, and the exception leaves
                // find through its throws clause.
                JsonElement tree = JsonParser.parseString(body);
                if (tree.isJsonObject()) {
                    LyricsResult result = toResult(tree.getAsJsonObject(), query.durationSeconds());
                    // A get hit with only plain lyrics, or with none, is dropped here, so the
                    // search can still find a synced candidate.
                    if (result.origin().timed()) {
                        return result;
                    }
                }
            }
        }

        // Candidates are ordered most specific first and scored, never taken by
        // position.
        Set<String> urls = new LinkedHashSet<>();
        if (!query.artist().isEmpty()) {
            urls.add(String.format(FIELD_SEARCH_ENDPOINT,
                    LyricsHttp.encode(query.title()),
                    LyricsHttp.encode(query.artist())));
            // Also try with the primary artist alone.
            urls.add(String.format(FIELD_SEARCH_ENDPOINT,
                    LyricsHttp.encode(query.title()),
                    LyricsHttp.encode(query.primaryArtist())));
        }
        urls.add(String.format(QUERY_ENDPOINT, LyricsHttp.encode(query.searchText())));
        urls.add(String.format(TRACK_SEARCH_ENDPOINT, LyricsHttp.encode(query.title())));

        JsonObject best = null;
        // A score must exceed 0.6. An equal later score never displaces an earlier candidate.
        double bestScore = 0.6;
        for (String url : urls) {
            String body = failures.get(url, HEADERS);
            if (body == null) {
                continue;
            }
            JsonElement tree = JsonParser.parseString(body);
            if (!tree.isJsonArray()) {
                continue;
            }
            for (JsonElement node : tree.getAsJsonArray()) {
                if (!node.isJsonObject()) {
                    continue;
                }
                JsonObject candidate = node.getAsJsonObject();
                double score = score(candidate, query);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            // A synced best ends the search; a plain one lets the remaining
            // searches look for a synced one.
            if (best != null && text(best, SYNCED_FIELD) != null) {
                break;
            }
        }
        if (best == null) {
            // Nothing cleared the bar: fail only when every request failed.
            failures.throwIfAllFailed();
            return LyricsResult.NOT_FOUND;
        }
        return toResult(best, query.durationSeconds());
    }

    private static double score(JsonObject candidate, TrackQuery query) {
        // Instrumental entries score zero and never clear the bar.
        if (bool(candidate, INSTRUMENTAL_FIELD)) {
            return 0;
        }
        boolean synced = text(candidate, SYNCED_FIELD) != null;
        String plain = text(candidate, PLAIN_FIELD);
        if (!synced && plain == null) {
            return 0;
        }
        // A missing or null duration reads as 0 and is passed to MatchScorer as 0.
        long dur = Math.round(number(candidate, DURATION_FIELD));
        double score = MatchScorer.score(
                text(candidate, TRACK_FIELD),
                text(candidate, ARTIST_FIELD),
                dur, query);
        // The bonus goes only to a positive score, so a rejected candidate stays at zero. A synced
        // 0.53 becomes 0.61 and clears the bar; a plain 0.60 does not.
        return score > 0 && synced ? score + SYNCED_BONUS : score;
    }

    private static LyricsResult toResult(JsonObject candidate, long requestDurationSeconds) {
        // The candidate's own rounded duration is reported. Estimation uses the requested
        // duration, which LyricsEstimator replaces when it is zero.
        long chosen = Math.round(number(candidate, DURATION_FIELD));
        String synced = text(candidate, SYNCED_FIELD);
        if (synced != null) {
            Lyrics parsed = LrcFormat.parse(synced);
            // Synced text that parses to no lines falls back to the plain field.
            if (!parsed.isEmpty()) {
                return new LyricsResult(parsed, LyricsOrigin.LRCLIB, chosen);
            }
        }
        String plain = text(candidate, PLAIN_FIELD);
        Lyrics estimated = LyricsEstimator.estimate(plain, requestDurationSeconds);
        return estimated.isEmpty()
                ? LyricsResult.NOT_FOUND
                : new LyricsResult(estimated, LyricsOrigin.LRCLIB_ESTIMATED, chosen);
    }

    private static String text(JsonObject candidate, String field) {
        JsonElement e = candidate.get(field);
        // An absent field, JSON null, an array, an object or a blank string all read as null.
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return null;
        }
        String s = e.getAsString();
        return s.isBlank() ? null : s;
    }

    private static double number(JsonObject candidate, String field) {
        JsonElement e = candidate.get(field);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    private static boolean bool(JsonObject candidate, String field) {
        JsonElement e = candidate.get(field);
        // A missing field or JSON null reads as false.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
