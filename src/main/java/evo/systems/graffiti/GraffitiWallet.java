/*
 * Keeps one shared map from graffiti type key to remaining spray charges, plus the equipped key,
 * read once from wallet.json in the graffiti directory. Every public method goes through
 * ensureLoaded, so the first access reads the file or seeds defaults, and later calls work only on
 * memory. Each change rewrites the whole map through save(), which hands the JSON text to an
 * asynchronous writer. Counts are clamped to 0..9999 on load and on refill, and spend lowers one
 * type by one.
 */
package evo.systems.graffiti;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

// Spray charges per graffiti type and the equipped type, persisted to wallet.json.
public final class GraffitiWallet
{
    // Charges granted per type to a fresh wallet.
    public static final int PACK_SIZE = 50;

    private static final String FILE_NAME = "wallet.json";
    private static final String FIELD_EQUIPPED = "equipped";
    private static final String FIELD_CHARGES = "charges";
    private static final String PARSE_FAILURE = "graffiti wallet parse failed";
    // Upper bound for any stored charge count.
    private static final int MAX_CHARGES = 9999;

    private static final GraffitiWallet INSTANCE = new GraffitiWallet();

    /**
     * A LinkedHashMap keeps insertion order, so save() writes keys in the order they were loaded
     * and then seeded.
     */
    private final Map<String, Integer> charges = new LinkedHashMap<>();
    /**
     * Null when nothing is equipped or the file had no primitive "equipped" field.
     */
    private String equipped;
    private boolean loaded;

    private GraffitiWallet()
    {
    }

    public static GraffitiWallet getInstance()
    {
        return INSTANCE;
    }

    private Path file()
    {
        return GraffitiFiles.directory().resolve(FILE_NAME);
    }

    private void ensureLoaded()
    {
        if (loaded)
            return;

        // Set before reading, so a missing or corrupt file is read at most once; later calls never
        // retry, even after a parse failure.
        loaded = true;

        // A null or blank result is treated as a fresh wallet and only seeded.
        String json = GraffitiFiles.read(file());

        if (json != null && !json.isBlank())
        {
            try
            {
                // getAsJsonObject throws when the top level is not an object, which the catch
                // below reports.
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                JsonElement equipped = object.get(FIELD_EQUIPPED);

                if (equipped != null && equipped.isJsonPrimitive())
                    this.equipped = equipped.getAsString();

                JsonElement charges = object.get(FIELD_CHARGES);

                if (charges != null && charges.isJsonObject())
                {
                    for (Map.Entry<String, JsonElement> entry : charges.getAsJsonObject().entrySet())
                    {
                        if (entry.getValue().isJsonPrimitive())
                            this.charges.put(entry.getKey(), clamp(entry.getValue().getAsInt()));
                    }
                }
            }
            catch (RuntimeException exception)
            {
                // Corrupt file: log and keep whatever was read so far.
                EvoLog.warn(LogCategory.COSMETIC, PARSE_FAILURE, exception);
            }

            // Backfill newly added types onto an existing wallet.
            seedDefaults();
        }
        else
        {
            seedDefaults();
        }
    }

    // Seeds charges only for types that have none yet.
    private void seedDefaults()
    {
        for (GraffitiCatalog.Graffiti graffiti : GraffitiCatalog.all())
        {
            // putIfAbsent leaves a stored count alone, so a type saved at 0 stays empty after
            // loading; only keys missing from the map get PACK_SIZE.
            this.charges.putIfAbsent(graffiti.getKey(), PACK_SIZE);
        }
    }

    // Keeps a charge count within [0, MAX_CHARGES].
    private static int clamp(int charges)
    {
        // For example, 10050 becomes 9999, -7 becomes 0, and 120 stays 120.
        return Math.max(0, Math.min(MAX_CHARGES, charges));
    }

    // Key of the equipped type, or null.
    public String equippedKey()
    {
        ensureLoaded();
        return this.equipped;
    }

    public void equip(String key)
    {
        ensureLoaded();

        // Equipping the key already equipped returns without a write; equip(null) always sets null
        // and saves.
        if (key != null && key.equals(this.equipped))
            return;

        this.equipped = key;
        save();
    }

    public int charges(String key)
    {
        ensureLoaded();

        // A null key or a key with no entry both count as 0 charges.
        Integer charges = key == null ? null : this.charges.get(key);
        return charges == null ? 0 : charges;
    }

    // Spends one charge; false if none are left.
    public boolean spend(String key)
    {
        // charges() runs ensureLoaded, so spend needs no separate load.
        int charges = charges(key);

        if (charges <= 0)
            return false;

        // The key is non-null here because charges(null) returns 0 and stops above.
        this.charges.put(key, charges - 1);
        save();
        return true;
    }

    // Tops every type up by `amount`, saving once.  Non-positive amounts are ignored.
    public void refillAll(int amount)
    {
        if (amount <= 0)
            return;

        ensureLoaded();

        for (GraffitiCatalog.Graffiti graffiti : GraffitiCatalog.all())
        {
            // Each catalog type gets its current count plus amount, clamped: 45 + 50 gives 95, and
            // 9990 + 50 gives 9999. Keys not in the catalog keep their counts.
            this.charges.put(graffiti.getKey(), clamp(charges(graffiti.getKey()) + amount));
        }

        // One save after the loop writes every refilled type in a single snapshot.
        save();
    }

    private void save()
    {
        JsonObject object = new JsonObject();

        // The field is left out when nothing is equipped, so loading that file leaves equipped
        // null.
        if (this.equipped != null)
            object.addProperty(FIELD_EQUIPPED, this.equipped);

        JsonObject charges = new JsonObject();

        for (Map.Entry<String, Integer> entry : this.charges.entrySet())
            charges.addProperty(entry.getKey(), entry.getValue());

        object.add(FIELD_CHARGES, charges);
        GraffitiFiles.writeAsync(file(), object.toString());
    }
}
