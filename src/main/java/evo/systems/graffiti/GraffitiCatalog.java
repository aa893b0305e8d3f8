/*
 * Holds a fixed, ordered list of graffiti entries and looks them up by key, by wrapped index, or
 * as the wallet's current choice. Each entry's texture identifier is derived from its key when the
 * list is built. Equipping stores only the key in GraffitiWallet, so equipped() resolves that key
 * through byKey each time and falls back to the first entry when the stored key matches nothing.
 */
package evo.systems.graffiti;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The fixed set of spray decals, each addressed by a string key. */
public final class GraffitiCatalog {

    private static final String NAMESPACE = "evolution";
    private static final String TEXTURE_ROOT = "textures/cosmetic/graffiti/";
    private static final String TEXTURE_SUFFIX = ".png";

    /** One spray-able decal: a stable key, a display name, and its texture. */
    public static final class Graffiti {

        private final String key;
        private final String displayName;
        private final Identifier texture;

        private Graffiti(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
            // The texture path comes from the key, so key "evo" maps to
            // evolution:textures/cosmetic/graffiti/evo.png and every key needs a matching file.
            this.texture = Identifier.fromNamespaceAndPath(NAMESPACE, TEXTURE_ROOT + key + TEXTURE_SUFFIX);
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Identifier getTexture() {
            return texture;
        }
    }

    /**
     * List order is significant: index 0 is the fallback for equipped(), and byIndex and indexOf
     * use these positions.
     */
    private static final List<Graffiti> GRAFFITI = List.of(
            new Graffiti("evo", "Evo"),
            new Graffiti("noai", "No Thanks I Use AI"));

    private GraffitiCatalog() {
    }

    public static List<Graffiti> all() {
        return GRAFFITI;
    }

    /**
     * Linear scan with a case-sensitive exact match; a null or unknown key gives null.
     */
    public static Graffiti byKey(String key) {
        if (key == null) {
            return null;
        }
        for (Graffiti graffiti : GRAFFITI) {
            if (graffiti.getKey().equals(key)) {
                return graffiti;
            }
        }
        return null;
    }

    /** Looks up an entry by index, wrapping out-of-range and negative indices around the catalog. */
    public static Graffiti byIndex(int index) {
        if (GRAFFITI.isEmpty()) {
            return null;
        }
        int size = GRAFFITI.size();
        // Double modulo keeps the result in range for any int: with two entries, index -1 gives
        // (-1 % 2 + 2) % 2 = 1, and index 5 gives 1.
        return GRAFFITI.get(((index % size) + size) % size);
    }

    public static int indexOf(Graffiti graffiti) {
        return graffiti == null ? -1 : GRAFFITI.indexOf(graffiti);
    }

    /** The equipped graffiti, falling back to the first catalog entry when the equipped key is unknown. */
    public static Graffiti equipped() {
        Graffiti equipped = byKey(GraffitiWallet.getInstance().equippedKey());
        return equipped != null ? equipped : byIndex(0);
    }

    public static boolean isEquipped(Graffiti graffiti) {
        // Reference comparison works because both sides come from the same list instances.
        return graffiti != null && graffiti == equipped();
    }

    public static void equip(Graffiti graffiti) {
        if (graffiti == null) {
            return;
        }
        GraffitiWallet.getInstance().equip(graffiti.getKey());
    }
}
