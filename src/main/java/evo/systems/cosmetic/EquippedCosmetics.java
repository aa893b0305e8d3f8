/*
 * Captures which cosmetic a named player has in each slot, as a record of catalog keys, and can
 * push that snapshot back onto a player or carry it through JSON. readFor asks CosmeticManager and
 * each catalog for the current keys, and applyTo hands each key back to the matching catalog.
 * toJson and fromJson round-trip the same eight string fields. A null field means the slot is
 * empty, and capes unknown to CapeCatalog travel as the custom prefix followed by their base64
 * data.
 */
package evo.systems.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evo.systems.cosmetic.melee.MeleeSkinCatalog;

import net.minecraft.resources.Identifier;

public record EquippedCosmetics(
        String cape,
        String wing,
        String hat,
        String backpack,
        String skin,
        String nametag,
        String melee,
        String playerskin
) {

    /**
     * Marks a cape key whose remainder is base64 data rather than a catalog key; readFor adds it
     * and applyCape strips it.
     */
    public static final String CUSTOM_CAPE_PREFIX = "custom:";

    public static final EquippedCosmetics EMPTY =
            new EquippedCosmetics(null, null, null, null, null, null, null, null);

    /**
     * True only when every slot is null, as in EMPTY; applyTo relies on it so that an empty
     * snapshot never turns the manager on.
     */
    public boolean isEmpty() {
        return cape == null && wing == null && hat == null && backpack == null && skin == null
                && nametag == null && melee == null && playerskin == null;
    }

    public static EquippedCosmetics readFor(String name) {
        CosmeticManager manager = CosmeticManager.getInstance();

        String capeKey = null;
        Identifier capeTexture = manager.getCape(name);
        // A cape CapeCatalog recognises is stored by its key; otherwise the manager's base64 copy
        // is stored, e.g. data "abc" becomes "custom:abc". With neither, the slot stays null.
        if (capeTexture != null) {
            capeKey = CapeCatalog.capeKeyOf(capeTexture);
            if (capeKey == null) {
                String base64 = manager.getCapeBase64(name);
                if (base64 != null) {
                    capeKey = CUSTOM_CAPE_PREFIX + base64;
                }
            }
        }

        return new EquippedCosmetics(
                capeKey,
                WingCatalog.equippedKey(name),
                HatCatalog.equippedKey(name),
                BackpackCatalog.equippedKey(name),
                SkinCatalog.equippedKey(name),
                NameTagCatalog.equippedKey(name),
                // Melee skins are only tracked for the local player.
                isLocal(name) ? MeleeSkinCatalog.equippedKey() : null,
                PlayerSkinLibrary.equippedKey(name));
    }

    public void applyTo(String name) {
        applyCape(name, cape);
        WingCatalog.applyKey(name, wing);
        HatCatalog.applyKey(name, hat);
        BackpackCatalog.applyKey(name, backpack);
        SkinCatalog.applyKey(name, skin);
        NameTagCatalog.applyKey(name, nametag);
        PlayerSkinLibrary.applyKey(name, playerskin);
        // readFor fills melee only for the local player, and applyTo ignores it for anyone else.
        if (isLocal(name)) {
            MeleeSkinCatalog.applyKey(melee);
        }
        if (!isEmpty()) {
            CosmeticManager.getInstance().setEnabled(true);
        }
    }

    private static boolean isLocal(String name) {
        String localName = MeleeSkinCatalog.localName();
        return localName != null && localName.equalsIgnoreCase(name);
    }

    /**
     * Null clears the cape, a prefixed key goes to the manager as base64 after the prefix is
     * removed, and any other key is resolved through CapeCatalog.
     */
    public static void applyCape(String name, String key) {
        CosmeticManager manager = CosmeticManager.getInstance();

        if (key == null) {
            manager.setCape(name, null);
            return;
        }
        if (key.startsWith(CUSTOM_CAPE_PREFIX)) {
            // A malformed custom payload is swallowed so that applyTo still applies the remaining
            // slots.
            try {
                manager.setCapeFromBase64(name, key.substring(CUSTOM_CAPE_PREFIX.length()));
            } catch (Exception ignored) {
            }
            return;
        }
        manager.setCape(name, CapeCatalog.capeByKey(key));
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        // Gson stores a null value as JSON null, which stringOrNull reads back as null, so empty
        // slots survive a round trip.
        object.addProperty("cape", cape);
        object.addProperty("wing", wing);
        object.addProperty("hat", hat);
        object.addProperty("backpack", backpack);
        object.addProperty("skin", skin);
        object.addProperty("nametag", nametag);
        object.addProperty("melee", melee);
        object.addProperty("playerskin", playerskin);
        return object;
    }

    /**
     * Returns null, not EMPTY, for a missing or non-object element; absent keys become null slots.
     */
    public static EquippedCosmetics fromJson(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        return new EquippedCosmetics(
                stringOrNull(object.get("cape")),
                stringOrNull(object.get("wing")),
                stringOrNull(object.get("hat")),
                stringOrNull(object.get("backpack")),
                stringOrNull(object.get("skin")),
                stringOrNull(object.get("nametag")),
                stringOrNull(object.get("melee")),
                stringOrNull(object.get("playerskin")));
    }

    private static String stringOrNull(JsonElement element) {
        // JSON null, arrays and objects become null; numbers and booleans come back in their
        // string form.
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    @Override public String cape() { return cape; }

    @Override public String wing() { return wing; }

    @Override public String hat() { return hat; }

    @Override public String backpack() { return backpack; }

    @Override public String skin() { return skin; }

    @Override public String nametag() { return nametag; }

    @Override public String melee() { return melee; }

    @Override public String playerskin() { return playerskin; }
}
