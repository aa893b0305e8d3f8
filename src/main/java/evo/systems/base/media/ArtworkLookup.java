/*
 * Finds cover art by artist and title when the media backend has none. It asks the NetEase Cloud
 * Music search, which the lyrics lookup also uses, takes the album picture of the first song whose
 * name matches the title, or of the first song when none does, and downloads it. Every failure
 * returns null.
 */
package evo.systems.base.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class ArtworkLookup {
    /** Root of the NetEase API; the evo.netease.url property points it at another server. */
    private static final String API_ROOT = System.getProperty("evo.netease.url", "https://music.163.com");
    private static final String SEARCH_ENDPOINT = API_ROOT + "/api/cloudsearch/pc?type=1&limit=5&offset=0&s=%s";
    private static final String RESULT = "result";
    private static final String SONGS = "songs";
    private static final String NAME = "name";
    private static final String ALBUM = "al";
    private static final String PICTURE = "picUrl";

    private ArtworkLookup() {
    }

    static byte[] fetch(String artist, String title) {
        if (title == null || title.isBlank()) {
            return null;
        }
        String query = artist == null || artist.isBlank() ? title : artist + " " + title;
        byte[] body = MediaPayloadParser.download(
                SEARCH_ENDPOINT.formatted(URLEncoder.encode(query, StandardCharsets.UTF_8)));
        if (body == null) {
            return null;
        }
        try {
            JsonObject result = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(RESULT);
            JsonArray songs = result == null ? null : result.getAsJsonArray(SONGS);
            if (songs == null) {
                return null;
            }
            String picture = null;
            for (JsonElement element : songs) {
                String candidate = pictureOf(element);
                if (candidate == null) {
                    continue;
                }
                if (picture == null) {
                    picture = candidate;
                }
                JsonElement name = element.getAsJsonObject().get(NAME);
                if (name != null && name.isJsonPrimitive() && name.getAsString().equalsIgnoreCase(title.trim())) {
                    picture = candidate;
                    break;
                }
            }
            return picture == null ? null : MediaPayloadParser.download(picture);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static String pictureOf(JsonElement song) {
        if (!song.isJsonObject()) {
            return null;
        }
        JsonObject album = song.getAsJsonObject().getAsJsonObject(ALBUM);
        JsonElement picture = album == null ? null : album.get(PICTURE);
        return picture != null && picture.isJsonPrimitive() ? picture.getAsString() : null;
    }
}
