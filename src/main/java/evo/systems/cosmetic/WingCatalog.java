/*
 * Holds a fixed list of wing cosmetics and turns a chosen one into a registered cosmetic assigned
 * to a player. Each Wing pairs a key with a Type, whose constants carry the geometry resource name
 * and the scale and offsets used at registration. applyKey builds a JSON document from cached
 * geometry text and either a bundled animation resource or a built-in animation string, registers
 * it with the cosmetic manager, and assigns it after removing every other catalogue wing from that
 * player. model separately parses the geometry for previews and, for bundled types, poses it at
 * the first keyframe of its animation. Resource text and parsed models are cached in static
 * concurrent maps shared by both paths.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.cosmetic.animation.AnimationRegistry;
import evo.systems.cosmetic.geo.GeoBone;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Fixed catalogue of Evolution wing cosmetics (wing model + animation catalogue).
 *
 * <p>Each entry carries a geometry resource; bundled types also carry an
 * animation resource, while the others use a built-in animation. Selection
 * routes through the cosmetic manager.
 */
public final class WingCatalog {

    /** Deformation type — selects the built-in animation and the geometry file. */
    public enum Type {
        /**
         * Constants built with the one-argument constructor get scale 1, vertical offset 0.45, Z
         * offset 0 and no bundled resources; AVIAN through DEMONIC use it.
         */
        AVIAN("avian"),
        INSECTOID("insectoid"),
        DRACONIC("dragon"),
        ANGELIC("angel"),
        DEMONIC("demon"),
        /**
         * Bundled types: the three numbers are scale, vertical offset and Z offset, written into
         * the registration JSON by applyKey; the animation comes from a .animation.json file named
         * after the geometry string.
         */
        PULSE("pulse", 1.00f, -1.20f, 0.00f),
        DARK("dark", 0.90f, -1.05f, 0.05f),
        GHOUL("ghoul", 0.60f, -0.65f, 0.00f),
        ROCKER("rocker", 0.90f, -1.05f, 0.00f),
        WOTA("wota", 0.90f, -1.05f, 0.00f),
        TRIDENT("trident", 0.90f, -1.05f, 0.20f),
        EASTER("easter", 0.90f, -1.05f, 0.00f),
        BLUE_DRAGON("blue_dragon", 0.90f, -1.05f, 0.00f),
        SPIDER("spider", 1.00f, 0.00f, 0.00f),
        VULCANO("vulcano", 1.00f, 0.00f, 0.00f);

        /**
         * Base name of the geometry file and, for bundled types, the animation file; it is also
         * the key into the geometry and animation caches, so each constant reads its files once.
         */
        private final String geometry;
        /** Scale of the cosmetic registration. */
        private final float scale;
        /** Vertical offset of the cosmetic registration. */
        private final float offsetY;
        /** Z offset of the cosmetic registration. */
        private final float offsetZ;
        /** Whether the type ships its own animation resource and preview pose. */
        private final boolean bundled;

        Type(String geometry) {
            this.geometry = geometry;
            this.scale = 1.00f;
            this.offsetY = DEFAULT_OFFSET_Y;
            this.offsetZ = 0.0f;
            this.bundled = false;
        }

        Type(String geometry, float scale, float offsetY, float offsetZ) {
            this.geometry = geometry;
            this.scale = scale;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.bundled = true;
        }

        /** Vertical offset relative to the default height. */
        public float getPreviewOffsetY() {
            // Shifts the offset so the default 0.45 maps to zero: PULSE gives -1.20 - 0.45 =
            // -1.65, GHOUL gives -1.10, and every unbundled type gives 0.
            return offsetY - DEFAULT_OFFSET_Y;
        }

        /** Z offset the wings are shifted along. */
        public float getOffsetZ() {
            return offsetZ;
        }

        /** Whether the type ships its own animation resource. */
        public boolean isBundled() {
            return bundled;
        }

        /** Scale of the cosmetic registration. */
        public float getScale() {
            return scale;
        }
    }

    /** A single wing cosmetic entry. */
    public static final class Wing {

        private final String key;
        private final String displayName;
        private final Type type;
        private final Identifier texture;
        private final int id;

        /**
         * Runs during WingCatalog's static initialisation, from the static block below; the Wota
         * fields it reads are declared later but are compile-time constants, so they already hold
         * their values here, which would not hold if they became computed values.
         */
        Wing(String key, String displayName, Type type) {
            this.key = key;
            this.displayName = displayName;
            this.type = type;
            // The id is the String hash of the prefixed key, so it is the same on every run; key
            // pulse hashes the text wing_pulse. This one id is used for registry lookup,
            // registration and assignment.
            this.id = ("wing_" + key).hashCode();
            // Only WOTA registers an animated texture, once per Wing, using the frame height and
            // frame time constants; every other key maps to a PNG named after the key in the wing
            // texture folder.
            this.texture = type == Type.WOTA
                    ? AnimationRegistry.register(key, WOTA_TEXTURE_RESOURCE,
                            WOTA_FRAME_HEIGHT, WOTA_FRAME_MILLIS)
                    : Identifier.fromNamespaceAndPath("evolution", "textures/cosmetic/wings/" + key + ".png");
        }

        public String getKey() { return key; }

        public String getDisplayName() { return displayName; }

        public Type getType() { return type; }

        /** Registry texture; the Wota animation advances on each call. */
        public Identifier getTexture() {
            // Every call, including the one applyKey makes while registering, calls
            // AnimationRegistry.tick for the Wota animation.
            if (type == Type.WOTA) AnimationRegistry.tick();
            return texture;
        }

        public int getId() { return id; }
    }

    /**
     * Mutable backing list filled once by the static block; the lookup and unequip loops scan it
     * directly, and its order decides which wing equippedKey reports.
     */
    private static final List<Wing> WINGS = new ArrayList<>();
    /**
     * Read-only view returned by all(), so callers cannot add or remove entries.
     */
    private static final List<Wing> WING_CATALOG = Collections.unmodifiableList(WINGS);
    static {
        // Insertion order here is the catalogue order; keys must stay unique, since byKey returns
        // the first match and ids are derived from the key.
        WINGS.add(new Wing("baby_dragon_white", "Baby Dragon (White)", Type.DRACONIC));
        WINGS.add(new Wing("angel_white", "Angel (White)", Type.ANGELIC));
        WINGS.add(new Wing("demon_red", "Demon (Red)", Type.DEMONIC));
        WINGS.add(new Wing("demon_black", "Demon (Black)", Type.DEMONIC));
        WINGS.add(new Wing("pulse", "Pulse Wings", Type.PULSE));
        WINGS.add(new Wing("dark", "Dark Wings", Type.DARK));
        WINGS.add(new Wing("ghoul", "Ghoul Wings", Type.GHOUL));
        WINGS.add(new Wing("rocker", "Rocker Wings", Type.ROCKER));
        WINGS.add(new Wing("wota", "Wota Wings", Type.WOTA));
        WINGS.add(new Wing("trident", "Trident Wings", Type.TRIDENT));
        WINGS.add(new Wing("easter", "Easter Wings", Type.EASTER));
        WINGS.add(new Wing("blue_dragon", "Dragon Wings (Blue)", Type.BLUE_DRAGON));
        WINGS.add(new Wing("spider", "Spider Wings", Type.SPIDER));
        WINGS.add(new Wing("vulcano", "Vulcano Wings", Type.VULCANO));
    }

    /**
     * Geometry text keyed by geometry name; an empty string from a failed read is stored too, so a
     * missing file is logged once and not read again.
     */
    private static final Map<String, String> GEOMETRY_CACHE = new ConcurrentHashMap<>();
    /**
     * Parsed preview models per type; a null from the mapping function stores nothing, so a failed
     * parse or pose is retried on the next call.
     */
    private static final Map<Type, GeoModel> MODEL_CACHE = new ConcurrentHashMap<>();
    /**
     * Bundled animation text keyed by geometry name, storing empty results the same way as the
     * geometry cache.
     */
    private static final Map<String, String> ANIMATION_CACHE = new ConcurrentHashMap<>();
    private static final float DEFAULT_OFFSET_Y = 0.45f;
    private static final String WOTA_TEXTURE_RESOURCE = "/assets/evolution/textures/cosmetic/wings/wota.png";
    private static final int WOTA_FRAME_HEIGHT = 64;
    private static final int WOTA_FRAME_MILLIS = 150;
    private static final String RESOURCE_ROOT = "/assets/evolution/cosmetic/wings/";
    private static final String RESOURCE_FAILURE = "wing resource load failed: {}";
    private static final String REGISTRATION_FAILURE = "wing registration failed: {}";
    private static final String PREVIEW_FAILURE = "wing preview pose failed: {}";
    /** Gentle wing-beat: left/right kept mirrored (rotate about Y). */
    private static final String AVIAN_ANIM =
        "{\"sway\":{\"loop\":true,\"animation_length\":2.4,\"bones\":{"
        + "\"left_coracoid\":{\"rotation\":{\"0.0\":[0,0,0],\"0.3\":[0,10,0],\"0.6\":[0,14,0],\"0.9\":[0,10,0],"
        + "\"1.2\":[0,0,0],\"1.5\":[0,-10,0],\"1.8\":[0,-14,0],\"2.1\":[0,-10,0],\"2.4\":[0,0,0]}},"
        + "\"right_coracoid\":{\"rotation\":{\"0.0\":[0,0,0],\"0.3\":[0,-10,0],\"0.6\":[0,-14,0],\"0.9\":[0,-10,0],"
        + "\"1.2\":[0,0,0],\"1.5\":[0,10,0],\"1.8\":[0,14,0],\"2.1\":[0,10,0],\"2.4\":[0,0,0]}},"
        + "\"left_humerus\":{\"rotation\":{\"0.0\":[0,0,0],\"0.3\":[0,6,0],\"0.6\":[0,8,0],\"0.9\":[0,6,0],"
        + "\"1.2\":[0,0,0],\"1.5\":[0,-6,0],\"1.8\":[0,-8,0],\"2.1\":[0,-6,0],\"2.4\":[0,0,0]}},"
        + "\"right_humerus\":{\"rotation\":{\"0.0\":[0,0,0],\"0.3\":[0,-6,0],\"0.6\":[0,-8,0],\"0.9\":[0,-6,0],"
        + "\"1.2\":[0,0,0],\"1.5\":[0,6,0],\"1.8\":[0,8,0],\"2.1\":[0,6,0],\"2.4\":[0,0,0]}}}}}";

    /** Wing-beat: left/right kept mirrored (rotate about Y). */
    private static final String INSECTOID_ANIM =
        "{\"sway\":{\"loop\":true,\"animation_length\":2.0,\"bones\":{"
        + "\"left_wing\":{\"rotation\":{\"0.0\":[0,0,0],\"0.25\":[0,7,0],\"0.5\":[0,10,0],\"0.75\":[0,7,0],"
        + "\"1.0\":[0,0,0],\"1.25\":[0,-7,0],\"1.5\":[0,-10,0],\"1.75\":[0,-7,0],\"2.0\":[0,0,0]}},"
        + "\"right_wing\":{\"rotation\":{\"0.0\":[0,0,0],\"0.25\":[0,-7,0],\"0.5\":[0,-10,0],\"0.75\":[0,-7,0],"
        + "\"1.0\":[0,0,0],\"1.25\":[0,7,0],\"1.5\":[0,10,0],\"1.75\":[0,7,0],\"2.0\":[0,0,0]}}}}}";

    /** Procedural dragon animation. */
    private static final String DRACONIC_ANIM = "{\"procedural\":\"dragon_wings\"}";
    /** Procedural angel animation. */
    private static final String ANGELIC_ANIM = "{\"procedural\":\"angel_wings\"}";
    /** Procedural demon animation. */
    private static final String DEMONIC_ANIM = "{\"procedural\":\"demon_wings\"}";

    private WingCatalog() {}

    /** The fixed wing catalogue. */
    public static List<Wing> all() {
        return WING_CATALOG;
    }

    /** Geometry resource text for a type (cached), or empty when missing. */
    private static String geometry(Type type) {
        // computeIfAbsent on the concurrent map runs the read at most once per geometry name, even
        // with several threads asking at once.
        return GEOMETRY_CACHE.computeIfAbsent(type.geometry,
                k -> readResource(k + ".geo.json"));
    }

    /** Classpath text resource under the wing pack folder, or empty. */
    private static String readResource(String name) {
        // try-with-resources closes the stream on every path; a missing file yields a null stream
        // and is logged without an exception, while read errors are logged with one. Both return
        // empty, which callers treat as missing.
        try (InputStream in = WingCatalog.class.getResourceAsStream(RESOURCE_ROOT + name)) {
            if (in == null) {
                EvoLog.warn(LogCategory.COSMETIC, RESOURCE_FAILURE, name);
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            EvoLog.warn(LogCategory.COSMETIC, RESOURCE_FAILURE, name, e);
            return "";
        }
    }

    /** Parsed wing model for preview rendering (cached), or {@code null} when missing. */
    public static GeoModel model(Type type) {
        String json = geometry(type);
        // A missing geometry returns null before the model cache is touched, so no entry is made
        // for that type.
        if (json.isEmpty()) {
            return null;
        }
        // The pose is applied to the freshly parsed model before it is cached, so every caller
        // shares the same posed instance and the pose is never applied twice.
        return MODEL_CACHE.computeIfAbsent(type, t -> {
            GeoModel parsed = GeometryParser.parse(json);
            // Only bundled types have an animation file to take a rest pose from; any failure
            // there, such as a malformed file or bad keyframe, drops the whole model by returning
            // null.
            if (parsed != null && t.bundled) {
                try {
                    applyPreviewPose(parsed, t);
                } catch (Exception e) {
                    EvoLog.warn(LogCategory.COSMETIC, PREVIEW_FAILURE, t.geometry, e);
                    return null;
                }
            }
            return parsed;
        });
    }

    /** The wing pack's bundled animation text for a bundled-pack type. */
    private static String bundledAnimation(Type type) {
        return ANIMATION_CACHE.computeIfAbsent(type.geometry,
                name -> readResource(name + ".animation.json"));
    }

    /** Authored rest pose in the preview: first keyframe of the first animation on every bone. */
    private static void applyPreviewPose(GeoModel model, Type type) {
        // Takes the first top-level entry of the animation file, in file order, as the animation
        // to pose from; its value must be an object holding a bones object.
        JsonObject animation = JsonParser.parseString(bundledAnimation(type))
                .getAsJsonObject().entrySet().iterator().next().getValue()
                .getAsJsonObject();
        JsonObject bones = animation.getAsJsonObject("bones");
        for (Map.Entry<String, JsonElement> entry : bones.entrySet()) {
            // Bones named in the animation but absent from the model are skipped.
            GeoBone bone = model.findPart(entry.getKey()).orElse(null);
            if (bone == null) {
                continue;
            }
            JsonObject values = entry.getValue().getAsJsonObject();
            if (values.has("rotation")) {
                JsonArray vector = firstKeyframe(values.getAsJsonObject("rotation"));
                // Rotation is added to the bone's existing rotation after converting degrees to
                // radians, with X and Y negated and Z kept; a first keyframe of [0,90,0] subtracts
                // about 1.571 from the Y rotation.
                bone.setRotX(bone.getRotX() - (float) Math.toRadians(vector.get(0).getAsFloat()));
                bone.setRotY(bone.getRotY() - (float) Math.toRadians(vector.get(1).getAsFloat()));
                bone.setRotZ(bone.getRotZ() + (float) Math.toRadians(vector.get(2).getAsFloat()));
            }
            if (values.has("position")) {
                JsonArray vector = firstKeyframe(values.getAsJsonObject("position"));
                // Position and scale replace the bone's values outright rather than adding to
                // them.
                bone.setOffsetX(vector.get(0).getAsFloat());
                bone.setOffsetY(vector.get(1).getAsFloat());
                bone.setOffsetZ(vector.get(2).getAsFloat());
            }
            if (values.has("scale")) {
                JsonArray vector = firstKeyframe(values.getAsJsonObject("scale"));
                bone.setScaleX(vector.get(0).getAsFloat());
                bone.setScaleY(vector.get(1).getAsFloat());
                bone.setScaleZ(vector.get(2).getAsFloat());
            }
        }
    }

    /** The vector at the lowest-timestamp keyframe of an animation channel. */
    private static JsonArray firstKeyframe(JsonObject channel) {
        // Scans every keyframe for the smallest numeric time, so key order in the JSON does not
        // matter: keys 0.3 and 0.0 yield the vector at 0.0.
        float bestTime = Float.POSITIVE_INFINITY;
        JsonArray best = null;
        for (Map.Entry<String, JsonElement> key : channel.entrySet()) {
            // A key that is not a number throws NumberFormatException, which model() catches like
            // any other pose failure.
            float time = Float.parseFloat(key.getKey());
            if (time < bestTime) {
                bestTime = time;
                best = key.getValue().getAsJsonArray();
            }
        }
        // An empty channel or a vector without exactly three components is rejected, because
        // applyPreviewPose reads indices 0 to 2 unchecked.
        if (best == null || best.size() != 3) {
            throw new IllegalArgumentException(PREVIEW_FAILURE);
        }
        return best;
    }

    /** Look up a wing by catalogue key, or {@code null}. */
    public static Wing byKey(String key) {
        // Exact, case-sensitive linear scan; null or unknown keys give null, which applyKey treats
        // as a request to clear.
        if (key == null) {
            return null;
        }
        for (Wing w : WINGS) {
            if (w.getKey().equals(key)) {
                return w;
            }
        }
        return null;
    }

    /** Catalogue key of the wing equipped by {@code playerName}, or {@code null}. */
    public static String equippedKey(String playerName) {
        if (playerName == null) {
            return null;
        }
        // Returns the first catalogue wing the manager reports for the player, in list order, so
        // if several are assigned only the earliest is named.
        for (Wing w : WINGS) {
            if (CosmeticManager.getInstance().hasCosmetic(playerName, w.getId())) {
                return w.getKey();
            }
        }
        return null;
    }

    /** Whether the local player currently wears this wing. */
    public static boolean isEquipped(Wing w) {
        String name = localName();
        // False when no local player exists, since localName returns null outside a world.
        return name != null && CosmeticManager.getInstance().hasCosmetic(name, w.getId());
    }

    /** Remove every wing from the local player. */
    public static void unequipAll() {
        unequipAll(localName());
    }

    /** Remove every wing from {@code playerName}, or do nothing when null. */
    public static void unequipAll(String playerName) {
        if (playerName == null) {
            return;
        }
        // Unassigns every catalogue id whether or not the player holds it; cosmetics outside this
        // catalogue are untouched.
        for (Wing w : WINGS) {
            CosmeticManager.getInstance().unassign(playerName, w.getId());
        }
    }

    /** Assign the wing to the local player, or un-assign it when already equipped. */
    public static void equip(Wing w) {
        String name = localName();
        if (name == null) {
            return;
        }
        // Acts as a toggle: calling it for the equipped wing removes only that wing, while any
        // other wing goes through applyKey, which replaces whatever wing was on before.
        if (isEquipped(w)) {
            CosmeticManager.getInstance().unassign(name, w.getId());
        } else {
            applyKey(name, w.getKey());
        }
    }

    /**
     * Apply a wing to {@code playerName} from a bare key (unknown key clears).
     * An already registered cosmetic with the wing's id is reused; otherwise
     * the wing is registered from its geometry and animation first.
     */
    public static void applyKey(String playerName, String key) {
        if (playerName == null) {
            return;
        }
        Wing wing = byKey(key);
        if (wing == null) {
            unequipAll(playerName);
            return;
        }
        // Reuse a cosmetic already registered under the wing's id.
        Cosmetic server = CosmeticRegistry.getInstance().get(wing.getId());
        // Reuse skips reading geometry and animation entirely; the player still loses any other
        // catalogue wing first.
        if (server != null) {
            unequipAll(playerName);
            // The manager is enabled on every assignment, on both this path and the registration
            // path.
            CosmeticManager.getInstance().setEnabled(true);
            CosmeticManager.getInstance().assign(playerName, server.getId());
            return;
        }
        String geo = geometry(wing.getType());
        // A missing geometry returns without clearing, so the player's current wings stay as they
        // were.
        if (geo.isEmpty()) {
            return;
        }
        Type type = wing.getType();
        String anim;
        if (type.bundled) {
            anim = bundledAnimation(type);
        } else {
            // Unbundled types take a built-in string; AVIAN, and any unbundled type without its
            // own case, falls back to the avian wing-beat.
            anim = switch (type) {
                case DRACONIC -> DRACONIC_ANIM;
                case INSECTOID -> INSECTOID_ANIM;
                case ANGELIC -> ANGELIC_ANIM;
                case DEMONIC -> DEMONIC_ANIM;
                default -> AVIAN_ANIM;
            };
        }
        // Only a bundled animation can be empty here, when its file failed to load; the player's
        // wings are then left unchanged.
        if (anim.isEmpty()) {
            return;
        }
        // Builds the registration document by concatenation, embedding geometry and animation text
        // as raw JSON values, so both must be complete JSON objects. For pulse this yields name
        // wing_pulse, attachment 1, scale 1.0 and offset [0,-1.2,0.0].
        String wrapped = "{\"name\":\"wing_" + wing.getKey() + "\",\"id\":" + wing.getId()
                + ",\"attachment\":1,\"scale\":" + type.scale + ",\"offset\":[0," + type.offsetY + ","
                + type.offsetZ + "],\"rotation\":[0,0,0],\"animation\":" + anim + ",\"model\":" + geo + "}";
        Cosmetic registered = CosmeticManager.getInstance()
                .registerWithTexture(wrapped, wing.getTexture());
        // Old wings are removed only after registration succeeds, so a failure just logs the key
        // and leaves the player as before.
        if (registered != null) {
            unequipAll(playerName);
            CosmeticManager.getInstance().setEnabled(true);
            CosmeticManager.getInstance().assign(playerName, registered.getId());
        } else {
            EvoLog.warn(LogCategory.COSMETIC, REGISTRATION_FAILURE, wing.getKey());
        }
    }

    /** The local player's name, or {@code null} when not in-world. */
    private static String localName() {
        Minecraft mc = Minecraft.getInstance();
        // The scoreboard name serves as the player key, matching the playerName argument the other
        // methods take.
        return mc.player == null ? null : mc.player.getScoreboardName();
    }
}
