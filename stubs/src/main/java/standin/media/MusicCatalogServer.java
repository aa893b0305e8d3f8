// Stand-in for the outside music services the mod asks for lyrics and cover art (LRCLIB, the NetEase search and lyric API, YouTube Music's InnerTube, the Yandex Music API), on loopback (see README).
package standin.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves a catalog of tracks that the host adds. Point the mod at it with the system properties
 * evo.lrclib.url and evo.netease.url set to {@link #url()}.
 * <ul>
 * <li>GET /api/get?artist_name&amp;track_name&amp;duration: the track with that artist and title whose
 * length is within two seconds, else 404 (LRCLIB)</li>
 * <li>GET /api/search?q | track_name[&amp;artist_name]: every track whose artist and title hold all the
 * query words (LRCLIB)</li>
 * <li>GET /api/cloudsearch/pc?s: the same search in NetEase's song form, with the cover URL</li>
 * <li>GET /api/song/lyric?id: the synced lyrics of a track (NetEase)</li>
 * <li>GET /cover/ID: the track's cover image</li>
 * <li>POST /youtubei/v1/search, next and browse: YouTube Music's song search, the lyrics tab of a
 * song and the lyrics themselves, timed for the Android client and plain for the web client;
 * point the mod at them with evo.ytmusic.url</li>
 * <li>GET /search?text&amp;type=track and /tracks/ID/lyrics?format=LRC: the Yandex Music track search
 * and the address of a track's synced lyrics, /lyrics/ID.lrc; both answer 401 unless the
 * Authorization header is "OAuth " and a token {@link YandexOAuthServer} issued. Point the mod at
 * them with evo.yandex.url</li>
 * </ul>
 */
public final class MusicCatalogServer implements AutoCloseable {
    /** The services that can list a track. */
    public enum Service { LRCLIB, NETEASE, YOUTUBE_MUSIC, YANDEX_MUSIC }

    /**
     * One catalog entry; synced is LRC text, plain is untimed text, either may be null, and only
     * the services named in {@code on} list it.
     */
    public record Track(int id, String artist, String title, int durationSeconds,
                        String synced, String plain, byte[] cover, java.util.Set<Service> on) {
    }

    private static final java.util.regex.Pattern LRC_LINE =
            java.util.regex.Pattern.compile("^\\[(\\d+):(\\d{2})(?:[.:](\\d{1,3}))?](.*)$");
    private static final long LAST_LINE_MILLIS = 4_000L;

    private final List<Track> tracks = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private MusicCatalogServer(HttpServer server) {
        this.server = server;
    }

    public static MusicCatalogServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        MusicCatalogServer catalog = new MusicCatalogServer(http);
        http.createContext("/", catalog::handle);
        http.start();
        return catalog;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void add(Track track) {
        tracks.add(track);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/api/get" -> lrclibGet(exchange, query);
                case "/api/search" -> {
                    String text = query.containsKey("q") ? query.get("q")
                            : query.getOrDefault("track_name", "") + " " + query.getOrDefault("artist_name", "");
                    JsonArray found = new JsonArray();
                    search(text, Service.LRCLIB).forEach(track -> found.add(lrclibJson(track)));
                    send(exchange, 200, found.toString());
                }
                case "/api/cloudsearch/pc" -> {
                    JsonArray songs = new JsonArray();
                    search(query.getOrDefault("s", ""), Service.NETEASE).forEach(track -> songs.add(neteaseJson(track)));
                    JsonObject result = new JsonObject();
                    result.add("songs", songs);
                    JsonObject body = new JsonObject();
                    body.add("result", result);
                    send(exchange, 200, body.toString());
                }
                case "/api/song/lyric" -> neteaseLyric(exchange, query);
                case "/youtubei/v1/search", "/youtubei/v1/next", "/youtubei/v1/browse" -> innerTube(exchange, path);
                case "/search" -> yandexSearch(exchange, query);
                default -> {
                    if (path.startsWith("/tracks/") && path.endsWith("/lyrics")) {
                        yandexLyrics(exchange, path.substring("/tracks/".length(), path.length() - "/lyrics".length()), query);
                    } else if (path.startsWith("/lyrics/") && path.endsWith(".lrc")) {
                        lrcFile(exchange, path.substring("/lyrics/".length(), path.length() - ".lrc".length()));
                    } else if (path.startsWith("/cover/")) {
                        cover(exchange, path.substring("/cover/".length()));
                    } else {
                        send(exchange, 404, "{}");
                    }
                }
            }
        }
    }

    private void lrclibGet(HttpExchange exchange, Map<String, String> query) throws IOException {
        String artist = query.getOrDefault("artist_name", "");
        String title = query.getOrDefault("track_name", "");
        int duration = parseInt(query.get("duration"));
        for (Track track : tracks) {
            if (track.on.contains(Service.LRCLIB) && track.artist.equalsIgnoreCase(artist) && track.title.equalsIgnoreCase(title)
                    && Math.abs(track.durationSeconds - duration) <= 2) {
                send(exchange, 200, lrclibJson(track).toString());
                return;
            }
        }
        send(exchange, 404, "{\"code\":404,\"name\":\"TrackNotFound\"}");
    }

    private void neteaseLyric(HttpExchange exchange, Map<String, String> query) throws IOException {
        int id = parseInt(query.get("id"));
        for (Track track : tracks) {
            if (track.id == id && track.on.contains(Service.NETEASE)) {
                JsonObject lrc = new JsonObject();
                lrc.addProperty("lyric", track.synced == null ? "" : track.synced);
                JsonObject body = new JsonObject();
                body.add("lrc", lrc);
                send(exchange, 200, body.toString());
                return;
            }
        }
        send(exchange, 200, "{}");
    }

    /** Whether the request carries a Yandex token that {@link YandexOAuthServer} issued; else answers 401. */
    private static boolean signedIn(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ") && YandexOAuthServer.issued(authorization.substring(6))) {
            return true;
        }
        send(exchange, 401, "{\"error\":{\"name\":\"session-expired\"}}");
        return false;
    }

    private void yandexSearch(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!signedIn(exchange)) {
            return;
        }
        JsonArray results = new JsonArray();
        for (Track track : search(query.getOrDefault("text", ""), Service.YANDEX_MUSIC)) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", track.artist);
            JsonArray artists = new JsonArray();
            artists.add(artist);
            JsonObject lyricsInfo = new JsonObject();
            lyricsInfo.addProperty("hasAvailableSyncLyrics", track.synced != null);
            lyricsInfo.addProperty("hasAvailableTextLyrics", track.plain != null);
            JsonObject json = new JsonObject();
            json.addProperty("id", String.valueOf(track.id));
            json.addProperty("title", track.title);
            json.add("artists", artists);
            json.addProperty("durationMs", track.durationSeconds * 1000L);
            json.add("lyricsInfo", lyricsInfo);
            results.add(json);
        }
        JsonObject tracks = new JsonObject();
        tracks.add("results", results);
        JsonObject result = new JsonObject();
        result.add("tracks", tracks);
        JsonObject body = new JsonObject();
        body.add("result", result);
        send(exchange, 200, body.toString());
    }

    private void yandexLyrics(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        if (!signedIn(exchange)) {
            return;
        }
        Track track = yandexTrack(id);
        if (track == null || track.synced == null || !"LRC".equals(query.get("format"))) {
            send(exchange, 404, "{}");
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("downloadUrl", url() + "/lyrics/" + track.id + ".lrc");
        JsonObject body = new JsonObject();
        body.add("result", result);
        send(exchange, 200, body.toString());
    }

    private void lrcFile(HttpExchange exchange, String id) throws IOException {
        Track track = yandexTrack(id);
        if (track == null || track.synced == null) {
            send(exchange, 404, "");
        } else {
            send(exchange, 200, track.synced);
        }
    }

    private Track yandexTrack(String id) {
        for (Track track : tracks) {
            if (track.on.contains(Service.YANDEX_MUSIC) && String.valueOf(track.id).equals(id)) {
                return track;
            }
        }
        return null;
    }

    private void cover(HttpExchange exchange, String id) throws IOException {
        for (Track track : tracks) {
            if (String.valueOf(track.id).equals(id) && track.cover != null) {
                exchange.sendResponseHeaders(200, track.cover.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(track.cover);
                }
                return;
            }
        }
        send(exchange, 404, "");
    }

    /** Tracks whose artist and title together hold every word of the text, in catalog order. */
    private List<Track> search(String text, Service service) {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Track> found = new ArrayList<>();
        for (Track track : tracks) {
            if (!track.on.contains(service)) {
                continue;
            }
            String haystack = (track.artist + " " + track.title).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !haystack.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(track);
            }
        }
        return found;
    }

    private void innerTube(HttpExchange exchange, String path) throws IOException {
        JsonObject body = com.google.gson.JsonParser.parseString(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String client = body.getAsJsonObject("context").getAsJsonObject("client").get("clientName").getAsString();
        JsonObject reply = new JsonObject();
        JsonArray contents = new JsonArray();
        reply.add("contents", contents);
        if (path.endsWith("/search")) {
            for (Track track : search(body.get("query").getAsString(), Service.YOUTUBE_MUSIC)) {
                JsonArray columns = new JsonArray();
                columns.add(flexColumn(track.title));
                columns.add(flexColumn(track.artist + " \u2022 " + track.durationSeconds / 60 + ":"
                        + String.format(Locale.ROOT, "%02d", track.durationSeconds % 60)));
                JsonObject itemData = new JsonObject();
                itemData.addProperty("videoId", videoId(track));
                JsonObject renderer = new JsonObject();
                renderer.add("playlistItemData", itemData);
                renderer.add("flexColumns", columns);
                JsonObject item = new JsonObject();
                item.add("musicResponsiveListItemRenderer", renderer);
                contents.add(item);
            }
        } else {
            Track track = null;
            String key = body.has("videoId") ? body.get("videoId").getAsString()
                    : body.has("browseId") ? body.get("browseId").getAsString().replaceFirst("^MPLY", "") : "";
            for (Track candidate : tracks) {
                if (candidate.on.contains(Service.YOUTUBE_MUSIC) && videoId(candidate).equals(key)) {
                    track = candidate;
                }
            }
            if (track != null && path.endsWith("/next") && (track.synced != null || track.plain != null)) {
                JsonObject endpoint = new JsonObject();
                endpoint.addProperty("browseId", "MPLY" + videoId(track));
                JsonObject tab = new JsonObject();
                tab.add("endpoint", endpoint);
                contents.add(tab);
            } else if (track != null && path.endsWith("/browse")) {
                if (client.startsWith("ANDROID") && track.synced != null) {
                    JsonObject owner = new JsonObject();
                    owner.add("timedLyricsData", timedLines(track.synced));
                    contents.add(owner);
                } else if (!client.startsWith("ANDROID") && track.plain != null) {
                    JsonObject description = new JsonObject();
                    description.add("runs", runs(track.plain));
                    JsonObject shelf = new JsonObject();
                    shelf.add("description", description);
                    JsonObject owner = new JsonObject();
                    owner.add("musicDescriptionShelfRenderer", shelf);
                    contents.add(owner);
                }
            }
        }
        send(exchange, 200, reply.toString());
    }

    private static String videoId(Track track) {
        return String.format(Locale.ROOT, "yt%09d", track.id);
    }

    private static JsonObject flexColumn(String text) {
        JsonObject value = new JsonObject();
        value.add("runs", runs(text));
        JsonObject column = new JsonObject();
        column.add("text", value);
        JsonObject wrapper = new JsonObject();
        wrapper.add("musicResponsiveListItemFlexColumnRenderer", column);
        return wrapper;
    }

    private static JsonArray runs(String text) {
        JsonObject run = new JsonObject();
        run.addProperty("text", text);
        JsonArray runs = new JsonArray();
        runs.add(run);
        return runs;
    }

    /** LRC lines as cue ranges; each line ends where the next starts, the last after four seconds. */
    private static JsonArray timedLines(String lrc) {
        List<long[]> times = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String line : lrc.split("\\R")) {
            java.util.regex.Matcher matcher = LRC_LINE.matcher(line.trim());
            if (matcher.matches()) {
                String fraction = matcher.group(3) == null ? "0" : matcher.group(3);
                long millis = Long.parseLong(matcher.group(1)) * 60_000L + Long.parseLong(matcher.group(2)) * 1000L
                        + Long.parseLong((fraction + "00").substring(0, 3));
                times.add(new long[]{millis});
                texts.add(matcher.group(4).trim());
            }
        }
        JsonArray lines = new JsonArray();
        for (int index = 0; index < times.size(); index++) {
            long start = times.get(index)[0];
            long end = index + 1 < times.size() ? times.get(index + 1)[0] : start + LAST_LINE_MILLIS;
            JsonObject cues = new JsonObject();
            cues.addProperty("startTimeMilliseconds", String.valueOf(start));
            cues.addProperty("endTimeMilliseconds", String.valueOf(end));
            JsonObject entry = new JsonObject();
            entry.addProperty("lyricLine", texts.get(index));
            entry.add("cueRange", cues);
            lines.add(entry);
        }
        return lines;
    }

    private static JsonObject lrclibJson(Track track) {
        JsonObject json = new JsonObject();
        json.addProperty("id", track.id);
        json.addProperty("trackName", track.title);
        json.addProperty("artistName", track.artist);
        json.addProperty("duration", track.durationSeconds);
        json.addProperty("instrumental", track.synced == null && track.plain == null);
        json.addProperty("plainLyrics", track.plain);
        json.addProperty("syncedLyrics", track.synced);
        return json;
    }

    private JsonObject neteaseJson(Track track) {
        JsonObject artist = new JsonObject();
        artist.addProperty("name", track.artist);
        JsonArray artists = new JsonArray();
        artists.add(artist);
        JsonObject album = new JsonObject();
        album.addProperty("picUrl", url() + "/cover/" + track.id);
        JsonObject json = new JsonObject();
        json.addProperty("id", track.id);
        json.addProperty("name", track.title);
        json.add("ar", artists);
        json.add("al", album);
        json.addProperty("dt", track.durationSeconds * 1000L);
        return json;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
