/*
 * Loads the melee skin list once, when the class initialises, from a JSON index on the class path.
 * It keeps a single equipped key in a volatile static field. Lookups scan the list by key, and
 * equip toggles a skin. Every change of key goes through applyKey, which resets swing animations,
 * preloads the model, switches the melee skins module on and persists the choice for the local
 * player. Entries that cannot be read are dropped one at a time, while a missing or unreadable
 * index leaves the list empty.
 */
package evo.systems.cosmetic.melee;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.cosmetic.CosmeticStateStore;
import evo.systems.cosmetic.ItemSkins;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * The melee skins shipped with the client, built once from the index resource.
 * At most one melee skin is equipped at a time; equipping one replaces the
 * previous. The equipped skin is persisted through {@link CosmeticStateStore}.
 */
public final class MeleeSkinCatalog {

    private static final String INDEX_RESOURCE = "/assets/evolution/cosmetic/melee/index.json";
    private static final String INDEX_ROOT = "melee";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_VARIANTS = "variants";
    private static final String FIELD_HOLY_BONES = "holyBones";
    private static final String FIELD_SUFFIX = "suffix";
    private static final String FIELD_HIDDEN = "hidden";
    private static final String FIELD_TRANSFORMS = "transforms";
    private static final String FIELD_ROTATION = "rotation";
    private static final String FIELD_TRANSLATION = "translation";
    private static final String FIELD_SCALE = "scale";
    private static final String TRANSFORM_RIGHT_HAND = "thirdperson_righthand";
    private static final String TRANSFORM_LEFT_HAND = "thirdperson_lefthand";
    private static final String TRANSFORM_FIRST_PERSON = "firstperson";
    private static final String INDEX_FAILURE = "Failed to read melee skin index";
    private static final String ENTRY_FAILURE = "Failed to read melee skin entry {}";
    /**
     * Rotation, translation and scale are each read as three floats, and any further array
     * elements are ignored.
     */
    private static final int VECTOR_SIZE = 3;

    /**
     * Built during class initialisation, so the first use of this class reads the index; the list
     * is unmodifiable, or empty when loading fails, and is never null.
     */
    private static final List<MeleeSkin> SKINS = load();
    /**
     * Null until a skin is equipped, and otherwise always the key of an entry in SKINS, because
     * applyKey only stores keys resolved through byKey.
     */
    private static volatile String equippedKey;

    private MeleeSkinCatalog() {}

    /**
     * The melee skins, read once from the index resource.
     *
     * @return the full melee skin list
     */
    public static List<MeleeSkin> all() {
        return SKINS;
    }

    /**
     * Looks up a melee skin by key.
     *
     * @param key the skin key
     * @return the skin, or null when unknown
     */
    public static MeleeSkin byKey(String key) {
        // Linear scan in index order, so with duplicate keys the first entry wins; a null key
        // returns null without scanning.
        MeleeSkin result = null;
        if (key != null) {
            for (MeleeSkin skin : SKINS) {
                if (skin.getKey().equals(key)) {
                    result = skin;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The key of the currently equipped melee skin, or null when none is equipped.
     *
     * @return the equipped skin key, or null
     */
    public static String equippedKey() {
        return equippedKey;
    }

    /**
     * The currently equipped melee skin, or null when none is equipped.
     *
     * @return the equipped skin, or null
     */
    public static MeleeSkin equipped() {
        // Resolves the stored key again on every call; since that key always comes from SKINS,
        // this returns the matching entry.
        return byKey(equippedKey);
    }

    /**
     * Whether {@code skin} is the currently equipped melee skin.
     *
     * @param skin the skin
     * @return true when it is equipped
     */
    public static boolean isEquipped(MeleeSkin skin) {
        // Compares by key, not by identity, so any skin object carrying the equipped key counts as
        // equipped.
        return skin != null && skin.getKey().equals(equippedKey);
    }

    /**
     * Equips or unequips the given melee skin, replacing any other equipped melee
     * skin; equipping an already-equipped skin removes it.
     *
     * @param skin the skin to toggle
     */
    public static void equip(MeleeSkin skin) {
        if (skin == null) {
            return;
        }
        // Toggle: passing the skin that is already equipped sends null, which clears it, while any
        // other skin replaces the current one.
        String key = isEquipped(skin) ? null : skin.getKey();
        applyKey(key);
    }

    /**
     * Applies the melee skin with the given key (or none when unknown), resetting
     * any swing, preloading the model and persisting the change for the local player.
     *
     * @param key the skin key to equip, or null for none
     */
    public static void applyKey(String key) {
        MeleeSkin skin = byKey(key);
        // Unknown keys resolve to null, so applyKey with a key missing from the index acts as an
        // unequip.
        String newKey = skin == null ? null : skin.getKey();
        // Reapplying the current key, or clearing when nothing is equipped, returns before
        // animations are reset or anything is persisted.
        if (Objects.equals(newKey, equippedKey)) {
            return;
        }
        // The key is stored before the steps below, so code they run already sees the new skin as
        // equipped.
        equippedKey = newKey;
        // Runs for both equip and clear, so a swing in progress never carries on under a different
        // skin.
        MeleeAnimationController.resetAll();
        if (skin != null) {
            // Equipping a melee skin calls unequip on ItemSkins.SWORDS before its model is
            // preloaded.
            ItemSkins.SWORDS.unequip();
            MeleeModelLoader.preload(skin);
            // Turns the module on only when it is off, so equipping makes the skin active without
            // toggling a module that is already enabled.
            if (!MeleeSkinsModule.INSTANCE.isEnabled()) {
                MeleeSkinsModule.INSTANCE.setToggled(true);
            }
        }
        // Persistence runs on every real change, clearing included; the name passed is null while
        // no player is loaded.
        CosmeticStateStore.persistIfLocal(localName());
    }

    /** Clears the equipped melee skin. */
    public static void unequip() {
        applyKey(null);
    }

    /** The local player's name, or null while no player is loaded. */
    public static String localName() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? null : minecraft.player.getScoreboardName();
    }

    /**
     * Any exception while reading or parsing, such as a root that is not a JSON object, is caught
     * below and yields an empty list.
     */
    private static List<MeleeSkin> load() {
        try (InputStream stream = MeleeSkinCatalog.class.getResourceAsStream(INDEX_RESOURCE)) {
            if (stream == null) {
                // With no index resource bundled, the catalog is empty and no warning is logged.
                return List.of();
            }

            String source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(source).getAsJsonObject();
            JsonArray entries = root.getAsJsonArray(INDEX_ROOT);
            // The root must hold a "melee" array, or the catalog is empty.
            if (entries == null) {
                return List.of();
            }

            List<MeleeSkin> skins = new ArrayList<>(entries.size());
            for (JsonElement element : entries) {
                // readSkin returns null for entries without a usable key or whose fields fail to
                // parse; those are skipped and the other entries still load.
                MeleeSkin skin = element.isJsonObject() ? readSkin(element.getAsJsonObject()) : null;
                if (skin != null) {
                    skins.add(skin);
                }
            }
            return Collections.unmodifiableList(skins);
        } catch (Exception exception) {
            EvoLog.warn(LogCategory.COSMETIC, INDEX_FAILURE, exception);
            return List.of();
        }
    }

    private static MeleeSkin readSkin(JsonObject json) {
        // Entries whose key is missing, empty or not a plain value are dropped silently; only
        // failures past this point are logged together with the key.
        String key = json.has(FIELD_KEY) && json.get(FIELD_KEY).isJsonPrimitive()
                ? json.get(FIELD_KEY).getAsString() : null;
        MeleeSkin result = null;
        if (key != null && !key.isEmpty()) {
            try {
                // Name and model both fall back to the key, e.g. an entry {"key":"katana"} gets
                // the name "katana" and the model "katana".
                String name = json.has(FIELD_NAME) ? json.get(FIELD_NAME).getAsString() : key;
                String model = json.has(FIELD_MODEL) ? json.get(FIELD_MODEL).getAsString() : key;
                // Null when the entry has no transforms object, in which case readTransform gives
                // identity for every hand.
                JsonObject transforms = json.getAsJsonObject(FIELD_TRANSFORMS);
                result = new MeleeSkin(
                        key,
                        model,
                        name,
                        readVariants(json),
                        readStrings(json, FIELD_HOLY_BONES),
                        readTransform(transforms, TRANSFORM_RIGHT_HAND),
                        readTransform(transforms, TRANSFORM_LEFT_HAND),
                        readTransform(transforms, TRANSFORM_FIRST_PERSON));
            } catch (Exception exception) {
                EvoLog.warn(LogCategory.COSMETIC, ENTRY_FAILURE, key, exception);
            }
        }
        return result;
    }

    /** Variants: those listed in the index, or a single bare variant when absent. */
    private static List<MeleeSkin.Variant> readVariants(JsonObject json) {
        JsonArray variants = json.getAsJsonArray(FIELD_VARIANTS);
        List<MeleeSkin.Variant> result;
        // A missing or empty variants array yields exactly one entry, Variant.DEFAULT, so every
        // loaded skin has at least one variant.
        if (variants == null || variants.isEmpty()) {
            result = List.of(MeleeSkin.Variant.DEFAULT);
        } else {
            List<MeleeSkin.Variant> parsed = new ArrayList<>(variants.size());
            for (JsonElement element : variants) {
                JsonObject variant = element.getAsJsonObject();
                // Suffix defaults to the empty string and hidden bones to an empty list; a variant
                // element that is not an object throws, and readSkin's catch then drops the whole
                // skin.
                String suffix = variant.has(FIELD_SUFFIX) ? variant.get(FIELD_SUFFIX).getAsString() : "";
                List<String> hidden = new ArrayList<>();
                JsonArray hiddenBones = variant.getAsJsonArray(FIELD_HIDDEN);
                if (hiddenBones != null) {
                    for (JsonElement bone : hiddenBones) {
                        hidden.add(bone.getAsString());
                    }
                }
                // Both lists are copied into immutable lists, so the loaded skin cannot be changed
                // through them.
                parsed.add(new MeleeSkin.Variant(suffix, List.copyOf(hidden)));
            }
            result = List.copyOf(parsed);
        }
        return result;
    }

    private static List<String> readStrings(JsonObject json, String field) {
        JsonArray array = json.getAsJsonArray(field);
        List<String> values;
        // A missing or empty array gives an empty immutable list; an element that cannot be read
        // as a string throws, and the skin is dropped.
        if (array == null || array.isEmpty()) {
            values = List.of();
        } else {
            List<String> parsed = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                parsed.add(element.getAsString());
            }
            values = List.copyOf(parsed);
        }
        return values;
    }

    private static MeleeSkin.Transform readTransform(JsonObject transforms, String hand) {
        MeleeSkin.Transform result = MeleeSkin.Transform.IDENTITY;
        // A hand absent from transforms keeps IDENTITY; a hand that is present reads each vector
        // on its own, so one giving only rotation still gets zero translation and unit scale.
        if (transforms != null && transforms.has(hand)) {
            JsonObject transform = transforms.getAsJsonObject(hand);
            result = new MeleeSkin.Transform(
                    readVector(transform, FIELD_ROTATION, 0.0f),
                    readVector(transform, FIELD_TRANSLATION, 0.0f),
                    readVector(transform, FIELD_SCALE, 1.0f));
        }
        return result;
    }

    private static float[] readVector(JsonObject transform, String field, float defaultValue) {
        // Starts with the default on all three axes and overwrites only the axes given, e.g. scale
        // [2] reads as {2, 1, 1} and rotation [] as {0, 0, 0}; a field that is not an array keeps
        // all defaults.
        float[] vector = new float[]{defaultValue, defaultValue, defaultValue};
        if (transform != null && transform.has(field) && transform.get(field).isJsonArray()) {
            JsonArray array = transform.getAsJsonArray(field);
            for (int axis = 0; axis < VECTOR_SIZE && axis < array.size(); axis++) {
                vector[axis] = array.get(axis).getAsFloat();
            }
        }
        return vector;
    }
}
