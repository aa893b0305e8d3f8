/*
 * Fixed catalog of bundled model skins. Each skin becomes a full-body cosmetic: its geometry JSON
 * is read from the classpath, wrapped in a definition string and registered with CosmeticManager
 * together with the skin's bundled texture. Equipped state is not stored here. It is queried from
 * CosmeticManager through an id derived from the skin key. Geometry text, parsed models and
 * animation data are cached per key for the session, including misses.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.animation.SkinAnimationData;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

// Scale/offset/rotation apply to every model in the catalog — tune here and every skin follows.
public final class SkinCatalog {
    private static final float SKIN_SCALE = 1.0f;
    private static final float[] SKIN_OFFSET = {0.0f, 0.0f, 0.0f};
    private static final float[] SKIN_ROTATION = {0.0f, 0.0f, 0.0f};

    // The body-part bone ids used by most models; per-skin ids are declared
    // only when a model names them differently.
    public static final String[] DEFAULT_BONES = {"Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"};

    /**
     * Bones are listed as head, body, left arm, right arm, left leg, right leg, in the order of
     * DEFAULT_BONES.
     */
    public static final class Skin {
        private final String key;
        private final String displayName;
        private final String[] bones;

        Skin(String key, String displayName) {
            this(key, displayName, DEFAULT_BONES);
        }

        Skin(String key, String displayName, String[] bones) {
            this.key = key;
            this.displayName = displayName;
            this.bones = bones;
        }

        /**
         * Returns the stored array itself, which may be shared with other skins, so callers must
         * not modify it.
         */
        public String[] getBones() {
            return this.bones;
        }

        public String getKey() {
            return this.key;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public Identifier getTexture() {
            return Identifier.fromNamespaceAndPath("evolution", "textures/cosmetic/skins/" + this.key + ".png");
        }

        /**
         * String.hashCode of "skin_" plus the key, the same name written into the definition;
         * String.hashCode is fixed by the language, so the id is the same across runs.
         */
        public int getId() {
            return ("skin_" + this.key).hashCode();
        }
    }

    /**
     * Filled once by the static initializer below; all() hands out this list itself.
     */
    private static final List<Skin> SKINS = new ArrayList<>();
    /**
     * An empty string marks a missing or unreadable geometry file, so the lookup is not repeated.
     */
    private static final Map<String, String> GEOMETRY_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, GeoModel> MODEL_CACHE = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so failed loads are stored as empty Optionals and are
     * not retried.
     */
    private static final Map<String, Optional<SkinAnimationData>> ANIMATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Same as DEFAULT_BONES except for a lowercase head bone.
     */
    private static final String[] LOWERCASE_HEAD_BONES = {"head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"};

    static {
        SKINS.add(new Skin("akita_neru", "Akita Neru"));
        SKINS.add(new Skin("android", "Android"));
        SKINS.add(new Skin("aria", "Aria", LOWERCASE_HEAD_BONES));
        SKINS.add(new Skin("baron", "Baron Bunny"));
        SKINS.add(new Skin("beardie", "Beardie",
                new String[]{"Head", "Body", "Left Arm", "Right Arm", "Left Leg", "Right Leg"}));
        SKINS.add(new Skin("cotton", "Cotton", LOWERCASE_HEAD_BONES));
        SKINS.add(new Skin("elise", "Elise",
                new String[]{"head", "body", "l_arm", "r_arm", "l_leg", "r_leg"}));
        SKINS.add(new Skin("goldenglow", "Goldenglow",
                new String[]{"FHead", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"}));
        SKINS.add(new Skin("kaltsit", "Kal'tsit"));
        SKINS.add(new Skin("mikie", "Mikie", LOWERCASE_HEAD_BONES));
        SKINS.add(new Skin("miku", "Miku"));
        SKINS.add(new Skin("mothi", "Mothi",
                new String[]{"head", "Body", "LeftArm", "RightArm", "Leftleg", "Rightleg"}));
        SKINS.add(new Skin("mothli", "Mothli",
                new String[]{"head", "body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"}));
        SKINS.add(new Skin("peter", "Peter"));
        SKINS.add(new Skin("repo", "Repo",
                new String[]{"head", "body", "leftarm", "rightarm", "leftleg", "rightleg"}));
        SKINS.add(new Skin("turbo_granny", "Turbo Granny"));
        SKINS.add(new Skin("goose", "Untitled Goose",
                new String[]{"head", "gorso", "leftwing", "rightwing", "chknlegleft", "chknlegright"}));
        SKINS.add(new Skin("wheelchair", "Wheelchair"));
    }

    private SkinCatalog() {
    }

    public static List<Skin> all() {
        return SKINS;
    }

    /**
     * A missing resource yields a null stream and an empty string; read errors are also cached as
     * empty.
     */
    private static String geometry(String key) {
        return GEOMETRY_CACHE.computeIfAbsent(key, name -> {
            try (InputStream stream = SkinCatalog.class.getResourceAsStream(
                    "/assets/evolution/cosmetic/skins/" + name + ".geo.json")) {
                return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        });
    }

    /**
     * Null when there is no geometry; otherwise parsed once per key and reused.
     */
    public static GeoModel model(Skin skin) {
        String geometry = geometry(skin.getKey());
        return geometry.isEmpty() ? null : MODEL_CACHE.computeIfAbsent(skin.getKey(), name -> GeometryParser.parse(geometry));
    }

    /**
     * Caches per name, including a null result from load, so a missing animation is looked up only
     * once.
     */
    public static SkinAnimationData animation(String name) {
        if (name == null) {
            return null;
        }
        return ANIMATION_CACHE.computeIfAbsent(name, key -> Optional.ofNullable(SkinAnimationData.load(key))).orElse(null);
    }

    public static Skin byKey(String key) {
        if (key == null) return null;
        for (Skin skin : SKINS) if (skin.getKey().equals(key)) return skin;
        return null;
    }

    /**
     * Returns the first skin in catalog order that is assigned to the player.
     */
    public static String equippedKey(String playerName) {
        if (playerName == null) return null;
        for (Skin skin : SKINS) {
            if (CosmeticManager.getInstance().hasCosmetic(playerName, skin.getId())) return skin.getKey();
        }
        return null;
    }

    public static boolean isEquipped(Skin skin) {
        String name = localName();
        return name != null && CosmeticManager.getInstance().hasCosmetic(name, skin.getId());
    }

    public static void unequipAll() {
        unequipAll(localName());
    }

    /**
     * Clears every catalog skin id, whether assigned or not.
     */
    public static void unequipAll(String playerName) {
        if (playerName == null) return;
        for (Skin skin : SKINS) CosmeticManager.getInstance().unassign(playerName, skin.getId());
    }

    /**
     * Clicking the equipped skin unassigns it; any other skin goes through applyKey, which clears
     * the previous one first.
     */
    public static void equip(Skin skin) {
        String name = localName();
        if (name == null) return;
        if (isEquipped(skin)) {
            CosmeticManager.getInstance().unassign(name, skin.getId());
        } else {
            applyKey(name, skin.getKey());
        }
    }

    /**
     * Always unequips first, so an unknown key or missing geometry leaves the player with no
     * catalog skin. The geometry text is embedded raw as the "model" value, so it must be a JSON
     * value. Floats print like 1.0 and 0.0, and the attachment is sent as the FULL_BODY ordinal.
     */
    public static void applyKey(String playerName, String key) {
        if (playerName == null) return;
        unequipAll(playerName);
        Skin skin = byKey(key);
        if (skin == null) return;
        String geometry = geometry(skin.getKey());
        if (geometry.isEmpty()) return;
        String definition = "{\"name\":\"skin_" + skin.getKey() + "\",\"id\":" + skin.getId()
                + ",\"attachment\":" + AttachmentPoint.FULL_BODY.ordinal()
                + ",\"scale\":" + SKIN_SCALE
                + ",\"offset\":[" + SKIN_OFFSET[0] + "," + SKIN_OFFSET[1] + "," + SKIN_OFFSET[2] + "]"
                + ",\"rotation\":[" + SKIN_ROTATION[0] + "," + SKIN_ROTATION[1] + "," + SKIN_ROTATION[2] + "]"
                + ",\"model\":" + geometry + "}";
        Cosmetic cosmetic = CosmeticManager.getInstance().registerWithTexture(definition, skin.getTexture());
        // Cosmetics are enabled and the id assigned only when registration returns a cosmetic.
        if (cosmetic != null) {
            CosmeticManager.getInstance().setEnabled(true);
            CosmeticManager.getInstance().assign(playerName, cosmetic.getId());
        }
    }

    private static String localName() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? null : minecraft.player.getScoreboardName();
    }
}
