/*
 * Immutable value that the client compares with the record's equals to skip repeat sends, and
 * serialises with toJson into the activity object of SET_ACTIVITY. The compact constructor trims
 * and bounds the four text fields. toJson leaves out every empty field, empty group and invalid
 * button, so only present values are sent.
 */
package evo.systems.base.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The activity Discord renders on the user's profile. */
public record RichPresence(
        String details,
        String state,
        String largeImage,
        String largeText,
        String smallImage,
        String smallText,
        long startedAt,
        RichPresenceButton button
) {
    /**
     * After trimming, text shorter than 2 characters becomes null and text longer than 128
     * characters is cut to its first 128.
     */
    private static final int MAX_FIELD_LENGTH = 128;
    private static final int MIN_FIELD_LENGTH = 2;

    private static final String KEY_DETAILS = "details";
    private static final String KEY_STATE = "state";
    private static final String KEY_TIMESTAMPS = "timestamps";
    private static final String KEY_START = "start";
    private static final String KEY_ASSETS = "assets";
    private static final String KEY_LARGE_IMAGE = "large_image";
    private static final String KEY_LARGE_TEXT = "large_text";
    private static final String KEY_SMALL_IMAGE = "small_image";
    private static final String KEY_SMALL_TEXT = "small_text";
    private static final String KEY_BUTTONS = "buttons";

    /** @param startedAt epoch milliseconds anchoring the elapsed timer, or {@code 0} to omit it */
    public RichPresence {
        // Only the four text fields are clamped; image keys and the button pass through as given.
        details = clamp(details);
        state = clamp(state);
        largeText = clamp(largeText);
        smallText = clamp(smallText);
    }

    JsonObject toJson() {
        JsonObject activity = new JsonObject();
        put(activity, KEY_DETAILS, details);
        put(activity, KEY_STATE, state);

        // Zero or a negative start omits the timestamps object entirely.
        if (startedAt > 0L) {
            JsonObject timestamps = new JsonObject();
            timestamps.addProperty(KEY_START, startedAt);
            activity.add(KEY_TIMESTAMPS, timestamps);
        }

        JsonObject assets = new JsonObject();
        put(assets, KEY_LARGE_IMAGE, largeImage);
        put(assets, KEY_LARGE_TEXT, largeText);
        put(assets, KEY_SMALL_IMAGE, smallImage);
        put(assets, KEY_SMALL_TEXT, smallText);
        // The assets object is attached only when at least one image or text survived put.
        if (!assets.isEmpty()) {
            activity.add(KEY_ASSETS, assets);
        }

        // At most one button is sent, and an invalid one is left out rather than corrected.
        if (button != null && button.isValid()) {
            JsonArray buttons = new JsonArray();
            buttons.add(button.toJson());
            activity.add(KEY_BUTTONS, buttons);
        }
        return activity;
    }

    private static void put(final JsonObject activity, final String key, final String value) {
        if (value != null && !value.isEmpty()) {
            activity.addProperty(key, value);
        }
    }

    /**
     * For example, "  x " trims to "x", whose length 1 is below 2, so the result is null.
     */
    private static String clamp(final String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() < MIN_FIELD_LENGTH) {
            return null;
        }
        return trimmed.length() > MAX_FIELD_LENGTH ? trimmed.substring(0, MAX_FIELD_LENGTH) : trimmed;
    }
}
