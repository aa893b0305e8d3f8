/*
 * Loads a per-skin animation JSON from the classpath and sorts its clips into roles: ambient
 * clips, one clip per movement State, and a single blink clip. load reads the top-level autoplay
 * list first, then turns each clip's bone channels into keyframe arrays and classifies the clip by
 * its lower-cased name. A clip displaces an earlier one in the same role only with a strictly
 * higher name score. Any read or parse error, or a file with no usable clip, gives null, and
 * sample interpolates a track's keyframes for callers.
 */
package evo.systems.cosmetic.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SkinAnimationData {

    private static final String RESOURCE_FORMAT = "/assets/evolution/cosmetic/skins/%s.anim.json";

    private static final String CLIPS = "clips";
    /** Names of clips that are always treated as ambient clips. */
    private static final String AUTOPLAY = "autoplay";
    private static final String LOOP = "loop";
    private static final String LOOP_VALUE = "loop";
    private static final String LENGTH = "length";
    private static final String BONES = "bones";
    private static final String ROTATION = "rotation";
    private static final String POSITION = "position";
    private static final String SCALE = "scale";
    private static final String BLINK = "blink";

    /** Shortest clip that is loaded. */
    private static final float MIN_CLIP_LENGTH = 0.05f;

    /**
     * classify pairs these constants with STATE_MARKERS rows by index, so the two must stay in the
     * same order.
     */
    public enum State {
        CROUCH,
        GLIDE,
        SWIM,
        FALL,
        JUMP,
        SPRINT,
        WALK_BACK,
        WALK
    }

    public static final class Track {

        private final float[][] rotation;
        private final float[][] position;
        private final float[][] scale;

        private Track(float[][] rotation, float[][] position, float[][] scale) {
            this.rotation = rotation;
            this.position = position;
            this.scale = scale;
        }

        /** Keyframes as {@code (time, x, y, z)}; null when unused. */
        public float[][] getRotation() {
            return rotation;
        }

        /** Keyframes as {@code (time, x, y, z)}; null when unused. */
        public float[][] getPosition() {
            return position;
        }

        /**
         * Same (time, x, y, z) layout as the other channels; null when the bone has no scale
         * channel.
         */
        public float[][] getScale() {
            return scale;
        }
    }

    public static final class Clip {

        private final String name;
        private final boolean looping;
        private final float length;
        private final Map<String, Track> bones;

        private Clip(String name, boolean looping, float length, Map<String, Track> bones) {
            this.name = name;
            this.looping = looping;
            this.length = length;
            this.bones = bones;
        }

        public String getName() {
            return name;
        }

        public boolean isLooping() {
            return looping;
        }

        public float getLength() {
            return length;
        }

        /** Tracks keyed by bone name. */
        public Map<String, Track> getBones() {
            return bones;
        }
    }

    private static final String[] AMBIENT_MARKERS = {"idle", "drone"};
    /**
     * Rows are tried top to bottom and the first row with any hit claims the clip, so order
     * matters: "walkingback" reaches WALK_BACK before WALK, and "jumpdown" reaches FALL before
     * JUMP.
     */
    private static final String[][] STATE_MARKERS = {
            {"crouch", "sneak"},
            {"glid", "elytra"},
            {"swim"},
            {"falling", "jumpdown", "jumpingdown", "fallling"},
            {"jumpup", "jumpingup"},
            {"sprint", "running"},
            {"walkback", "walkingback"},
            {"walk", "walking"}};
    /**
     * A group's score is the best match level × 10 minus the marker's position; an exact "sneak"
     * scores 3 × 10 - 1 = 29, while "crouch_loop" scores 2 × 10 - 0 = 20.
     */
    private static final int MATCH_WEIGHT = 10;

    /**
     * Must be filled before any clip is classified, because classify checks it first.
     */
    private final Set<String> autoplay = new HashSet<>();
    private final List<Clip> ambient = new ArrayList<>();
    private final Map<State, Clip> byState = new EnumMap<>(State.class);
    /**
     * Best score seen so far per state, used to decide whether a later clip replaces the stored
     * one.
     */
    private final Map<State, Integer> stateScores = new EnumMap<>(State.class);
    private Clip blink;
    private int blinkScore;

    private SkinAnimationData() {
    }

    public static SkinAnimationData load(String animationFileName) {
        try (InputStream in = SkinAnimationData.class.getResourceAsStream(String.format(RESOURCE_FORMAT, animationFileName))) {
            if (in == null) {
                return null;
            }
            JsonElement parsed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only a JSON object with a "clips" key is accepted; anything else gives null.
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has(CLIPS)) {
                return null;
            }
            SkinAnimationData data = new SkinAnimationData();
            data.readAutoplay(parsed.getAsJsonObject());
            // Autoplay is read before the clips because classify checks it for every clip.
            data.read(parsed.getAsJsonObject().getAsJsonObject(CLIPS));

            // A file whose clips all fail to read or classify counts as absent.
            return data.isEmpty() ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isEmpty() {
        return ambient.isEmpty() && byState.isEmpty() && blink == null;
    }

    public List<Clip> getAmbient() {
        return ambient;
    }

    public Clip getBlink() {
        return blink;
    }

    public Clip forState(State state) {
        return byState.get(state);
    }

    private void read(JsonObject clips) {
        for (Map.Entry<String, JsonElement> entry : clips.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            Clip clip = readClip(entry.getKey(), entry.getValue().getAsJsonObject());
            if (clip != null) {
                classify(clip);
            }
        }
    }

    private void readAutoplay(JsonObject root) {
        if (!root.has(AUTOPLAY) || !root.get(AUTOPLAY).isJsonArray()) {
            return;
        }
        for (JsonElement name : root.getAsJsonArray(AUTOPLAY)) {
            autoplay.add(name.getAsString());
        }
    }

    private void classify(Clip clip) {
        // Autoplay names are compared exactly and case-sensitively, and these clips skip every
        // other rule.
        if (autoplay.contains(clip.getName())) {
            ambient.add(clip);
            return;
        }
        String name = clip.getName().toLowerCase(Locale.ROOT);

        // Blink is checked before the states, so a name containing "blink" never becomes a state
        // clip, even if it also contains "walk".
        int blinkScoreHit = match(name, BLINK);
        if (blinkScoreHit > 0) {
            // Strictly greater, so on a tie the clip read first, in JSON order, is kept.
            if (blinkScoreHit > blinkScore) {
                blink = clip;
                blinkScore = blinkScoreHit;
            }
            return;
        }

        State[] states = State.values();
        for (int i = 0; i < STATE_MARKERS.length; i++) {
            int score = 0;
            for (int j = 0; j < STATE_MARKERS[i].length; j++) {
                int match = match(name, STATE_MARKERS[i][j]);
                // Earlier markers in a group win ties over later ones.
                score = Math.max(score, match == 0 ? 0 : match * MATCH_WEIGHT - j);
            }
            if (score > 0) {
                if (score > stateScores.getOrDefault(states[i], 0)) {
                    byState.put(states[i], clip);
                    stateScores.put(states[i], score);
                }
                // Returns even when the clip loses to the stored one, so a losing clip is dropped
                // rather than tried against later groups or the ambient rules.
                return;
            }
        }

        // The name-based ambient fallback applies only when the file has no autoplay list, and
        // only to looping clips.
        if (autoplay.isEmpty() && clip.isLooping()) {
            for (String marker : AMBIENT_MARKERS) {
                if (name.contains(marker)) {
                    ambient.add(clip);
                    return;
                }
            }
            if (isNumberedIdle(name)) {
                ambient.add(clip);
            }
        }
    }

    private static int match(String name, String marker) {
        // Levels: 3 for an exact name, 2 for a prefix, 1 for a substring, 0 for no match.
        if (name.equals(marker)) {
            return 3;
        }
        if (name.startsWith(marker)) {
            return 2;
        }
        return name.contains(marker) ? 1 : 0;
    }

    private static boolean isNumberedIdle(String name) {
        // Accepts names such as "i_2" or "i3"; plain "idle" was already caught by the markers.
        if (name.length() < 2 || name.charAt(0) != 'i') {
            return false;
        }
        char second = name.charAt(1);
        return second == '_' || (second >= '0' && second <= '9');
    }

    private static Clip readClip(String name, JsonObject clip) {
        if (!clip.has(BONES) || !clip.get(BONES).isJsonObject()) {
            return null;
        }
        // A missing length reads as 0 and is rejected by the minimum-length check.
        float length = clip.has(LENGTH) ? clip.get(LENGTH).getAsFloat() : 0f;
        if (length < MIN_CLIP_LENGTH) {
            return null;
        }

        // Looping only when the value is the string "loop"; a JSON boolean true reads as "true"
        // and counts as not looping.
        boolean looping = clip.has(LOOP) && LOOP_VALUE.equals(clip.get(LOOP).getAsString());

        Map<String, Track> bones = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : clip.getAsJsonObject(BONES).entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject channels = entry.getValue().getAsJsonObject();
            float[][] rotation = readChannel(channels, ROTATION);
            float[][] position = readChannel(channels, POSITION);
            float[][] scale = readChannel(channels, SCALE);
            // A bone with no usable channel is skipped, and a clip left with no bones is rejected.
            if (rotation == null && position == null && scale == null) {
                continue;
            }
            bones.put(entry.getKey(), new Track(rotation, position, scale));
        }
        return bones.isEmpty() ? null : new Clip(name, looping, length, bones);
    }

    private static float[][] readChannel(JsonObject container, String name) {
        if (!container.has(name) || !container.get(name).isJsonArray()) {
            return null;
        }
        JsonArray frames = container.getAsJsonArray(name);
        if (frames.isEmpty()) {
            return null;
        }
        // Each keyframe is padded or cut to four numbers: [0.5, 10] becomes (0.5, 10, 0, 0), and
        // entries past the fourth are ignored.
        float[][] keys = new float[frames.size()][4];
        for (int i = 0; i < frames.size(); i++) {
            // A keyframe that is not an array throws; load catches this and rejects the whole
            // file.
            JsonArray key = frames.get(i).getAsJsonArray();
            for (int axis = 0; axis < 4; axis++) {
                keys[i][axis] = key.size() > axis ? key.get(axis).getAsFloat() : 0f;
            }
        }
        return keys;
    }

    /** Samples a track at the given time into {@code out} as (x, y, z), interpolating linearly between keyframes
     * and clamping to the first and last keyframe. */
    public static void sample(float[][] keys, float time, float[] out) {
        int i;
        // Expects at least one keyframe, sorted by time; readChannel never returns an empty array.
        int last = keys.length - 1;
        if (time <= keys[0][0]) {
            copy(keys[0], out);
            return;
        }
        if (time >= keys[last][0]) {
            copy(keys[last], out);
            return;
        }
        // Stops at the last key whose successor is not earlier than time; with keys at 0, 1 and 2
        // and time 1.5, i is 1 and alpha is 0.5.
        for (i = 0; i < last && keys[i + 1][0] < time; i++) {
        }
        float[] a = keys[i];
        float[] b = keys[i + 1];
        float span = b[0] - a[0];
        // Two keys with the same time would divide by zero, so alpha falls back to the earlier
        // key.
        float alpha = span <= 0f ? 0f : (time - a[0]) / span;
        out[0] = a[1] + (b[1] - a[1]) * alpha;
        out[1] = a[2] + (b[2] - a[2]) * alpha;
        out[2] = a[3] + (b[3] - a[3]) * alpha;
    }

    /**
     * Skips index 0, the keyframe time, and copies only the x, y, z values.
     */
    private static void copy(float[] key, float[] out) {
        out[0] = key[1];
        out[1] = key[2];
        out[2] = key[3];
    }
}
