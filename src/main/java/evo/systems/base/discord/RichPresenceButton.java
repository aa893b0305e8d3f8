/*
 * Holds the single label and URL pair that RichPresence.toJson includes only when isValid passes.
 */
package evo.systems.base.discord;

import com.google.gson.JsonObject;

/**
 * A clickable link rendered beneath the presence.
 *
 * <p>The label and URL are trimmed on construction and checked by {@link #isValid()} before the
 * button is sent.
 */
public record RichPresenceButton(String label, String url) {
    private static final int MAX_LABEL_LENGTH = 32;
    private static final String URL_PREFIX = "https://";

    private static final String KEY_LABEL = "label";
    private static final String KEY_URL = "url";

    public RichPresenceButton {
        label = label == null ? null : label.trim();
        url = url == null ? null : url.trim();
    }

    boolean isValid() {
        return label != null
                && !label.isEmpty()
                && label.length() <= MAX_LABEL_LENGTH
                && url != null
                && url.startsWith(URL_PREFIX);
    }

    JsonObject toJson() {
        JsonObject button = new JsonObject();
        // Both fields are written as stored; callers check isValid first, so neither is null here.
        button.addProperty(KEY_LABEL, label);
        button.addProperty(KEY_URL, url);
        return button;
    }
}
