/*
 * Holds one melee skin's settings: key, display name, model variants, holy bone names and three
 * placement transforms. It also holds resource paths and identifiers derived from the key. Texture
 * and icon always come from key, while the model and animation paths come from geometryKey, which
 * falls back to key. Several skins can therefore share one geometry while keeping their own
 * textures.
 */
package evo.systems.cosmetic.melee;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class MeleeSkin {

    /*
     * A model variant: a name suffix and the bones it hides.
     */
    public record Variant(String suffix, List<String> hiddenBones) {

        // Hides nothing, renders the base model
        public static final Variant DEFAULT = new Variant("", List.of());
    }

    /** Rotation, translation and scale of one placement of the skin. */
    public record Transform(float[] rotation, float[] translation, float[] scale) {

        /**
         * Zero rotation and translation with unit scale; applyTransform leaves the pose unchanged
         * with it.
         */
        public static final Transform IDENTITY = new Transform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, new float[]{1.0F, 1.0F, 1.0F});

    }

    /**
     * The model and animation paths are filled with geometryKey; the texture and icon paths with
     * key.
     */
    private static final String MODEL_PATH = "/assets/evolution/cosmetic/melee/%s.geo.json";
    private static final String ANIMATION_PATH = "/assets/evolution/cosmetic/melee/%s.anim.json";
    private static final String TEXTURE_PATH = "textures/cosmetic/melee/%s.png";
    private static final String ICON_PATH = "textures/cosmetic/melee/slot/%s.png";
    private static final String NAMESPACE = "evolution";
    private static final String ID_PREFIX = "melee_";

    private final String key;
    private final String geometryKey;
    private final String displayName;
    private final List<Variant> variants;
    private final List<String> holyBones;
    private final Transform thirdPersonRightHand;
    private final Transform thirdPersonLeftHand;
    private final Transform firstPerson;

    private final Identifier texture;
    private final Identifier icon;

    private final int id;

    /**
     * Example: key "blade" with a null geometryKey gives texture
     * evolution:textures/cosmetic/melee/blade.png and model
     * /assets/evolution/cosmetic/melee/blade.geo.json.
     */
    MeleeSkin(String key, String geometryKey, String displayName, List<Variant> variants, List<String> holyBones, Transform thirdPersonRightHand, Transform thirdPersonLeftHand, Transform firstPerson) {
        this.key = key;
        this.geometryKey = geometryKey != null && !geometryKey.isEmpty() ? geometryKey : key;
        this.displayName = displayName;
        this.variants = variants;
        this.holyBones = holyBones;
        this.thirdPersonRightHand = thirdPersonRightHand;
        this.thirdPersonLeftHand = thirdPersonLeftHand;
        this.firstPerson = firstPerson;

        this.texture = Identifier.fromNamespaceAndPath(NAMESPACE, String.format(TEXTURE_PATH, key));
        this.icon = Identifier.fromNamespaceAndPath(NAMESPACE, String.format(ICON_PATH, key));

        // String.hashCode of "melee_" plus the key, so the same key always gives the same id,
        // though two distinct keys can collide.
        this.id = (ID_PREFIX + key).hashCode();
    }

    public String getKey() {
        return key;
    }

    public String getGeometryKey() {
        return geometryKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Variant> getVariants() {
        return variants;
    }

    public List<String> getHolyBones() {
        return holyBones;
    }

    public Transform getThirdPersonRightHand() {
        return thirdPersonRightHand;
    }

    public Transform getThirdPersonLeftHand() {
        return thirdPersonLeftHand;
    }

    public Transform getFirstPerson() {
        return firstPerson;
    }

    public Identifier getTexture() {
        return texture;
    }

    public Identifier getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    /**
     * Classpath-style path built from geometryKey, so skins sharing geometry load the same model
     * file.
     */
    public String modelResource() {
        return String.format(MODEL_PATH, geometryKey);
    }

    public String animationResource() {
        return String.format(ANIMATION_PATH, geometryKey);
    }

}
