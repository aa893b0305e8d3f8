/*
 * Holds one photo's metadata and converts it to and from the single-letter-keyed JSON object that
 * the index stores for each photo. Records are immutable, so changing the shared flag goes through
 * withShared, which builds a new record.
 */
package evo.systems.photo;

import com.google.gson.JsonObject;

/**
 * Immutable metadata describing one captured photograph. The pixels live in a
 * sibling PNG; this record is what the collection index stores.
 *
 * @param id         photo identity, also the PNG filename stem
 * @param owner      owner name of the photo
 * @param world      world the photo was taken in
 * @param dimension  dimension the photo was taken in
 * @param capturedAt epoch millis, used for album ordering
 * @param width      captured image width in pixels
 * @param height     captured image height in pixels
 * @param shared     whether the photo is marked as shared
 */
public record PhotoMeta(
        String id,
        String owner,
        String world,
        String dimension,
        long capturedAt,
        int width,
        int height,
        boolean shared
) {
    /**
     * Changing a key leaves entries already written under the old key unread, because fromJson
     * falls back to defaults for absent keys.
     */
    private static final String FIELD_ID = "i";
    private static final String FIELD_OWNER = "o";
    private static final String FIELD_WORLD = "w";
    private static final String FIELD_DIMENSION = "d";
    private static final String FIELD_TIME = "t";
    private static final String FIELD_WIDTH = "x";
    private static final String FIELD_HEIGHT = "y";
    private static final String FIELD_SHARED = "s";

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(FIELD_ID, id);
        json.addProperty(FIELD_OWNER, owner);
        json.addProperty(FIELD_WORLD, world);
        json.addProperty(FIELD_DIMENSION, dimension);
        json.addProperty(FIELD_TIME, capturedAt);
        json.addProperty(FIELD_WIDTH, width);
        json.addProperty(FIELD_HEIGHT, height);
        json.addProperty(FIELD_SHARED, shared);
        return json;
    }

    public static PhotoMeta fromJson(JsonObject json) {
        // Only the id is required; without it the entry yields null, which parse in the library
        // skips.
        if (json == null || !json.has(FIELD_ID)) {
            return null;
        }
        // Absent fields default to empty strings, 0 and false, while a present value Gson cannot
        // convert throws, and the library's parse catches that for the whole index.
        return new PhotoMeta(
                json.get(FIELD_ID).getAsString(),
                json.has(FIELD_OWNER) ? json.get(FIELD_OWNER).getAsString() : "",
                json.has(FIELD_WORLD) ? json.get(FIELD_WORLD).getAsString() : "",
                json.has(FIELD_DIMENSION) ? json.get(FIELD_DIMENSION).getAsString() : "",
                json.has(FIELD_TIME) ? json.get(FIELD_TIME).getAsLong() : 0L,
                json.has(FIELD_WIDTH) ? json.get(FIELD_WIDTH).getAsInt() : 0,
                json.has(FIELD_HEIGHT) ? json.get(FIELD_HEIGHT).getAsInt() : 0,
                json.has(FIELD_SHARED) && json.get(FIELD_SHARED).getAsBoolean()
        );
    }

    /**
     * All other components are copied unchanged, so the id, capturedAt and therefore the sort
     * position stay the same.
     */
    public PhotoMeta withShared(boolean sharedValue) {
        return new PhotoMeta(id, owner, world, dimension, capturedAt, width, height, sharedValue);
    }
}
