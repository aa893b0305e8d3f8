/*
 * Keeps a list of hats and puts one at a time on a player's head through CosmeticManager. Each
 * hat's geometry is read once from its bundled geo.json resource and cached. It is then embedded
 * in a JSON definition, which is registered with the hat's texture and assigned to the player. A
 * numeric id derived from the hat's key ties the registered cosmetic to the hasCosmetic, assign
 * and unassign calls. Methods that take no player name act on the local player and do nothing
 * before one exists.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HatCatalog {

    public static final class Hat {
        private final String key;
        private final String displayName;

        Hat(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return this.key;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public Identifier getTexture() {
            return Identifier.fromNamespaceAndPath(
                    "evolution",
                    "textures/cosmetic/hats/" + this.key + ".png");
        }

        /**
         * Hash of "hat_" plus the key, e.g. key "crown" hashes "hat_crown". The same id is written
         * into the registered JSON and looked up by equippedKey, isEquipped and unequipAll, so it
         * must stay stable for a given key.
         */
        public int getId() {
            return ("hat_" + this.key).hashCode();
        }
    }

    /**
     * Order matters: equippedKey reports the first hat in this list that the player has assigned.
     */
    private static final List<Hat> HATS = new ArrayList<>();

    /**
     * Placement values written into every hat's definition; being floats, they appear in the JSON
     * as 1.0 and 0.0.
     */
    private static final float HAT_SCALE = 1.0f;

    private static final float[] HAT_OFFSET = {0, 0, 0};

    private static final float[] HAT_ROTATION = {0, 0, 0};

    /**
     * Raw geometry text per hat key, so each resource is read at most once.
     */
    private static final Map<String, String> GEOMETRY_CACHE = new ConcurrentHashMap<>();

    /**
     * Parsed models per hat key, filled lazily by model().
     */
    private static final Map<String, GeoModel> MODEL_CACHE = new ConcurrentHashMap<>();

    private HatCatalog() {}

    /**
     * Returns the backing list itself, not a copy, so callers must not modify it.
     */
    public static List<Hat> all() {
        return HATS;
    }

    // Missing or unreadable geometry is cached as an empty string.
    private static String geometry(String key) {
        return GEOMETRY_CACHE.computeIfAbsent(key, k -> {
            try (InputStream in = HatCatalog.class
                    .getResourceAsStream("/assets/evolution/cosmetic/hats/" + k + ".geo.json")) {
                if (in == null) {
                    return "";
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        });
    }

    /**
     * Returns null when the hat has no readable geometry. Otherwise the geometry is parsed on the
     * first call for that key, and the cached model is served afterwards.
     */
    public static GeoModel model(Hat hat) {
        GeoModel model = null;
        String geometry = geometry(hat.getKey());
        if (geometry.isEmpty()) {
            return model;
        }
        return MODEL_CACHE.computeIfAbsent(hat.getKey(), k -> GeometryParser.parse(geometry));
    }

    /**
     * Linear search by exact, case-sensitive key; a null or unknown key gives null.
     */
    public static Hat byKey(String key) {
        Hat hat = null;
        if (key == null) {
            return hat;
        }
        for (Hat h : HATS) {
            if (h.getKey().equals(key)) {
                return h;
            }
        }
        return hat;
    }

    public static String equippedKey(String playerName) {
        if (playerName == null) {
            return null;
        }
        for (Hat h : HATS) {
            if (CosmeticManager.getInstance().hasCosmetic(playerName, h.getId())) {
                return h.getKey();
            }
        }
        return null;
    }

    public static boolean isEquipped(Hat hat) {
        String playerName = localName();
        return playerName != null && CosmeticManager.getInstance().hasCosmetic(playerName, hat.getId());
    }

    public static void unequipAll() {
        unequipAll(localName());
    }

    public static void unequipAll(String playerName) {
        if (playerName == null) {
            return;
        }
        for (Hat h : HATS) {
            CosmeticManager.getInstance().unassign(playerName, h.getId());
        }
    }

    /**
     * Toggles: calling it for the hat already worn removes just that hat, while any other hat goes
     * through applyKey and replaces the current one.
     */
    public static void equip(Hat hat) {
        String playerName = localName();
        if (playerName == null) {
            return;
        }
        if (isEquipped(hat)) {
            CosmeticManager.getInstance().unassign(playerName, hat.getId());
            return;
        }
        applyKey(playerName, hat.getKey());
    }

    public static void applyKey(String playerName, String key) {
        Hat hat = null;
        Cosmetic registered = null;
        if (playerName == null) {
            return;
        }
        // All hats are removed first so at most one stays assigned. An unknown key, or a hat
        // without geometry, therefore leaves the player bare, which is how a null key clears the
        // slot.
        unequipAll(playerName);
        hat = byKey(key);
        if (hat == null) {
            return;
        }
        String geometry = geometry(hat.getKey());
        if (geometry.isEmpty()) {
            return;
        }
        // The geometry text is spliced in unquoted, so it must itself be valid JSON. The
        // attachment is sent as the ordinal of HEAD.
        String json = "{"
                + "\"name\":\"hat_" + hat.getKey() + "\","
                + "\"id\":" + hat.getId() + ","
                + "\"attachment\":" + AttachmentPoint.HEAD.ordinal() + ","
                + "\"scale\":" + HAT_SCALE + ","
                + "\"offset\":[" + HAT_OFFSET[0] + "," + HAT_OFFSET[1] + "," + HAT_OFFSET[2] + "],"
                + "\"rotation\":[" + HAT_ROTATION[0] + "," + HAT_ROTATION[1] + "," + HAT_ROTATION[2] + "],"
                + "\"model\":" + geometry
                + "}";

        registered = CosmeticManager.getInstance().registerWithTexture(json, hat.getTexture());
        // If registration yields nothing, the player keeps no hat and the manager is not enabled.
        if (registered != null) {
            CosmeticManager.getInstance().setEnabled(true);
            CosmeticManager.getInstance().assign(playerName, registered.getId());
        }
    }

    private static String localName() {
        Minecraft minecraft = Minecraft.getInstance();
        // The scoreboard name serves as the player key; it is null while no player exists.
        return minecraft.player == null ? null : minecraft.player.getScoreboardName();
    }
}
