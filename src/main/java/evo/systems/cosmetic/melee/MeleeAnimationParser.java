/*
 * Turns animation JSON text into a map of named clips. parse walks each entry under the animations
 * object, and parseClip builds one track for each bone that has a slot in the supplied index map.
 * parseChannel turns each channel into time-sorted keyframe arrays through readKeyframe and
 * readVector. Sound cues are read twice through soundCues, once for times and once for names, and
 * the two arrays stay aligned because both come from the same sorted map. No state is shared
 * between calls, and each call builds fresh arrays.
 */
package evo.systems.cosmetic.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses Bedrock rigged-model animation JSON into immutable {@link AnimationClip}s.
 *
 * <p>Supports {rotation, position, scale} channels, shorthand static values, {@code pre}/{@code post}
 * step vectors and keys flagged as CatmullRom smooth. Channels with invalid keyframe times are
 * dropped instead of failing the whole clip.
 */
final class MeleeAnimationParser {

    private static final String ANIMATIONS = "animations";
    private static final String ANIMATION_LENGTH = "animation_length";
    private static final String BONES = "bones";
    private static final String ROTATION = "rotation";
    private static final String POSITION = "position";
    private static final String SCALE = "scale";
    private static final String SOUND_EFFECTS = "sound_effects";
    private static final String EFFECT = "effect";
    private static final String PRE = "pre";
    private static final String POST = "post";
    private static final String LERP_MODE = "lerp_mode";
    private static final String CATMULLROM = "catmullrom";
    /**
     * Used as the fill value for scale, so missing scale axes rest at 1 while missing rotation and
     * position axes rest at 0.
     */
    private static final float NEUTRAL_SCALE = 1f;

    private MeleeAnimationParser() {}

    /**
     * If the text is not a JSON object, getAsJsonObject throws rather than returning an empty map.
     * Non-object entries are skipped, clips with no usable tracks are left out, and the result is
     * an unmodifiable copy.
     */
    static Map<String, AnimationClip> parse(String json, Map<String, Integer> boneIndices) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject animations = root.getAsJsonObject(ANIMATIONS);
        if (animations == null) return Map.of();

        Map<String, AnimationClip> clips = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            AnimationClip clip = parseClip(entry.getKey(), entry.getValue().getAsJsonObject(), boneIndices);
            if (clip != null) clips.put(entry.getKey(), clip);
        }
        return Map.copyOf(clips);
    }

    /**
     * Returns null when no bone both resolves to a slot in boneIndices and carries at least one
     * channel, which tells parse to drop the clip. Bones missing from the index map are ignored.
     */
    private static AnimationClip parseClip(String name, JsonObject json, Map<String, Integer> boneIndices) {
        List<AnimationClip.BoneTrack> tracks = new ArrayList<>();
        float maxTime = 0f;
        JsonObject bones = json.getAsJsonObject(BONES);
        if (bones != null) {
            for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
                Integer slot = boneIndices.get(entry.getKey());
                if (slot == null || !entry.getValue().isJsonObject()) continue;
                JsonObject boneJson = entry.getValue().getAsJsonObject();
                AnimationClip.Channel rotation = parseChannel(boneJson.get(ROTATION), 0f);
                AnimationClip.Channel position = parseChannel(boneJson.get(POSITION), 0f);
                AnimationClip.Channel scale = parseChannel(boneJson.get(SCALE), NEUTRAL_SCALE);
                // A bone with no parsed channels adds no track, so an all-null track is never
                // stored.
                if (rotation == null && position == null && scale == null) continue;
                maxTime = Math.max(maxTime, longestTime(rotation, position, scale));
                tracks.add(new AnimationClip.BoneTrack(slot, rotation, position, scale));
            }
        }
        if (tracks.isEmpty()) return null;

        // An explicit animation_length wins over the computed end. For example, keys at 0 and 0.5
        // with no length give a duration of 0.5, and a length of -1 is clamped to 0.
        float duration = json.has(ANIMATION_LENGTH) ? json.get(ANIMATION_LENGTH).getAsFloat() : maxTime;
        return new AnimationClip(name, Math.max(duration, 0f),
                tracks.toArray(new AnimationClip.BoneTrack[0]), soundTimes(json), soundNames(json));
    }

    /**
     * Takes the largest lastTime over the non-null channels and gives 0 when all are null.
     */
    private static float longestTime(AnimationClip.Channel... channels) {
        float longest = 0f;
        for (AnimationClip.Channel channel : channels) {
            if (channel != null) longest = Math.max(longest, channel.lastTime());
        }
        return longest;
    }

    /**
     * Parses a single channel; a missing channel or one without valid keyframes yields null.
     */
    private static AnimationClip.Channel parseChannel(JsonElement element, float restFill) {
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonObject()) {
            // Shorthand: a static vector, i.e. a single keyframe at time zero.
            float[] values = readVector(element, restFill);
            // The post vector is a clone, so the pre and post arrays never share storage.
            return new AnimationClip.Channel(new float[] {0f}, values, values.clone(), new boolean[] {false});
        }

        // The TreeMap orders keys numerically, so "0.5" comes before "1.0" whatever the JSON
        // order. Keys that parse to the same float, such as "1" and "1.0", collapse into one, and
        // the later entry wins.
        TreeMap<Float, JsonElement> keys = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            try {
                keys.put(Float.parseFloat(entry.getKey()), entry.getValue());
            } catch (NumberFormatException ignored) {
                return null; // Mixed/invalid keyframe table: drop the channel, keep the rest.
            }
        }
        if (keys.isEmpty()) return null;

        int count = keys.size();
        float[] times = new float[count];
        // Flat arrays hold three floats per keyframe, so keyframe i occupies offsets i*3 to i*3+2,
        // matching the offset that readKeyframe computes.
        float[] pre = new float[count * 3];
        float[] post = new float[count * 3];
        boolean[] smooth = new boolean[count];
        int index = 0;
        for (Map.Entry<Float, JsonElement> entry : keys.entrySet()) {
            times[index] = entry.getKey();
            readKeyframe(entry.getValue(), restFill, pre, post, smooth, index);
            index++;
        }
        return new AnimationClip.Channel(times, pre, post, smooth);
    }

    private static void readKeyframe(JsonElement keyframe, float restFill, float[] pre, float[] post,
            boolean[] smooth, int index) {
        int offset = index * 3;
        if (keyframe.isJsonObject()) {
            JsonObject object = keyframe.getAsJsonObject();
            // Only the exact string catmullrom marks a key as smooth, and any other mode leaves it
            // false.
            smooth[index] = object.has(LERP_MODE) && CATMULLROM.equals(object.get(LERP_MODE).getAsString());
            // Each side falls back to the other. For example, {"post":[1,2,3]} gives pre = post =
            // [1,2,3], while an object with neither key gives restFill on all axes for both.
            float[] postValues = object.has(POST) ? readVector(object.get(POST), restFill) : readVector(object.get(PRE), restFill);
            float[] preValues = object.has(PRE) ? readVector(object.get(PRE), restFill) : postValues;
            store(preValues, pre, offset);
            store(postValues, post, offset);
        } else {
            float[] value = readVector(keyframe, restFill);
            store(value, pre, offset);
            store(value, post, offset);
        }
    }

    /**
     * readVector always returns three values, so copying exactly three is enough.
     */
    private static void store(float[] values, float[] target, int offset) {
        target[offset] = values[0];
        target[offset + 1] = values[1];
        target[offset + 2] = values[2];
    }

    /** Reads a Bedrock animation vector; scalars broadcast to all axes and arrays may be short. */
    private static float[] readVector(JsonElement element, float fill) {
        // Missing axes keep the fill value. For example, [5] with fill 1 gives [5,1,1], and
        // non-numeric array items also take the fill. Items past the third are ignored, and an
        // object yields all fill. A non-numeric string primitive makes getAsFloat throw.
        float[] out = new float[] {fill, fill, fill};
        if (element == null || element.isJsonNull()) return out;
        if (element.isJsonPrimitive()) {
            float value = element.getAsFloat();
            out[0] = value;
            out[1] = value;
            out[2] = value;
            return out;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int axis = 0; axis < 3 && axis < array.size(); axis++) {
                JsonElement part = array.get(axis);
                out[axis] = part.isJsonPrimitive() && part.getAsJsonPrimitive().isNumber() ? part.getAsFloat() : fill;
            }
        }
        return out;
    }

    /**
     * Times come out in ascending order, matching the order of names from soundNames for the same
     * JSON.
     */
    private static float[] soundTimes(JsonObject json) {
        TreeMap<Float, String> cues = soundCues(json);
        float[] times = new float[cues.size()];
        int index = 0;
        for (float time : cues.keySet()) times[index++] = time;
        return times;
    }

    private static String[] soundNames(JsonObject json) {
        return soundCues(json).values().toArray(new String[0]);
    }

    /**
     * A cue's effect is the effect field of an object value or the string value itself, and empty
     * effects are skipped. At a duplicate time the later cue replaces the earlier one. A
     * non-numeric key or a missing effect field throws inside the try, and only that cue is lost.
     */
    private static TreeMap<Float, String> soundCues(JsonObject json) {
        TreeMap<Float, String> out = new TreeMap<>();
        JsonObject sounds = json.getAsJsonObject(SOUND_EFFECTS);
        if (sounds == null) return out;
        for (Map.Entry<String, JsonElement> entry : sounds.entrySet()) {
            try {
                JsonElement value = entry.getValue();
                String effect = value.isJsonObject() ? value.getAsJsonObject().get(EFFECT).getAsString()
                        : value.getAsString();
                if (effect == null || effect.isEmpty()) continue;
                out.put(Float.parseFloat(entry.getKey()), effect);
            } catch (Exception ignored) {
                // Skip malformed cues and keep the rest.
            }
        }
        return out;
    }
}
