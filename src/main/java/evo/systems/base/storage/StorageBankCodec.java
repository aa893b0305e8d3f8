/*
 * Turns a StorageBank into a JSON file and back. The file has the form
 * {"dimensions":{"minecraft:overworld":{"10,64,-3":{"type":…,"lastSeen":…,"items":[…]}}}}. Item
 * stacks go through the item stack codec with registry-aware ops, so item and component references
 * resolve against the current registries. Save builds the whole tree in memory, then writes it in
 * one pass. Load never throws: it skips malformed dimensions, positions and items, and on any
 * exception it logs the error and returns whatever it had already loaded.
 */
package evo.systems.base.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public final class StorageBankCodec {
    private static final String SAVE_FAILURE = "storage bank save failed";
    private static final String LOAD_FAILURE = "storage bank load failed";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String KEY_DIMENSIONS = "dimensions";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LAST_SEEN = "lastSeen";
    private static final String POS_SEPARATOR = ",";
    private static final int POS_PARTS = 3;

    private StorageBankCodec() {
    }

    /**
     * A stack that fails to encode is left out of the array without a log. A container can
     * therefore be saved with fewer items than it holds.
     */
    public static void save(StorageBank bank, File file, HolderLookup.Provider registries) {
        // Registry-aware ops are needed because the item codec refers to registry entries such as
        // items and data components.
        final RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        final JsonObject root = new JsonObject();
        final JsonObject dimensions = new JsonObject();

        for (final Map.Entry<Identifier, Map<BlockPos, StorageContainer>> dimensionEntry : bank.getDimensions().entrySet()) {
            final JsonObject dimension = new JsonObject();
            for (final Map.Entry<BlockPos, StorageContainer> posEntry : dimensionEntry.getValue().entrySet()) {
                final BlockPos pos = posEntry.getKey();
                final StorageContainer container = posEntry.getValue();
                final JsonObject entry = new JsonObject();
                entry.addProperty(KEY_TYPE, container.getType());
                entry.addProperty(KEY_LAST_SEEN, container.getLastSeen());

                final JsonArray items = new JsonArray();
                for (final ItemStack stack : container.getItems()) {
                    ItemStack.CODEC.encodeStart(ops, stack)
                            .result()
                            .ifPresent(items::add);
                }
                entry.add(KEY_ITEMS, items);

                // The position key is "x,y,z" with no spaces. For example, (10, 64, -3) becomes
                // "10,64,-3", which parsePos reads back.
                dimension.add(pos.getX() + POS_SEPARATOR + pos.getY() + POS_SEPARATOR + pos.getZ(), entry);
            }
            dimensions.add(dimensionEntry.getKey().toString(), dimension);
        }

        root.add(KEY_DIMENSIONS, dimensions);

        // The file is overwritten as a whole. An I/O failure is logged and not rethrown, so
        // callers cannot tell a save failed.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            EvoLog.error(LogCategory.STORAGE, SAVE_FAILURE, e);
        }
    }

    /**
     * A missing file gives an empty bank. A non-object root or a missing "dimensions" key also
     * gives an empty bank.
     */
    public static StorageBank load(File file, HolderLookup.Provider registries) {
        final StorageBank bank = new StorageBank();
        if (!file.exists()) {
            return bank;
        }

        final RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            final JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                return bank;
            }

            final JsonObject root = element.getAsJsonObject();
            if (!root.has(KEY_DIMENSIONS)) {
                return bank;
            }

            final JsonObject dimensions = root.getAsJsonObject(KEY_DIMENSIONS);
            for (final Map.Entry<String, JsonElement> dimensionEntry : dimensions.entrySet()) {
                // tryParse returns null for an invalid identifier, and that dimension is skipped
                // instead of failing the whole load.
                final Identifier identifier = Identifier.tryParse(dimensionEntry.getKey());
                if (identifier == null || !dimensionEntry.getValue().isJsonObject()) {
                    continue;
                }

                final JsonObject dimension = dimensionEntry.getValue().getAsJsonObject();
                for (final Map.Entry<String, JsonElement> posEntry : dimension.entrySet()) {
                    final BlockPos pos = parsePos(posEntry.getKey());
                    if (pos == null || !posEntry.getValue().isJsonObject()) {
                        continue;
                    }

                    final JsonObject entry = posEntry.getValue().getAsJsonObject();
                    final List<ItemStack> items = new ArrayList<>();
                    // If the items are missing or none of them parse, the list is empty, and
                    // bank.put then drops the container.
                    if (entry.has(KEY_ITEMS) && entry.get(KEY_ITEMS).isJsonArray()) {
                        for (final JsonElement itemElement : entry.getAsJsonArray(KEY_ITEMS)) {
                            ItemStack.CODEC.parse(ops, itemElement)
                                    .result()
                                    .ifPresent(items::add);
                        }
                    }

                    // A missing type defaults to the empty string and a missing lastSeen defaults
                    // to 0. A present value of the wrong kind throws and ends the load at the
                    // outer catch.
                    final String type = entry.has(KEY_TYPE) ? entry.get(KEY_TYPE).getAsString() : "";
                    final long lastSeen = entry.has(KEY_LAST_SEEN) ? entry.get(KEY_LAST_SEEN).getAsLong() : 0L;
                    bank.put(identifier, pos, new StorageContainer(items, type, lastSeen));
                }
            }
        } catch (Exception e) {
            EvoLog.error(LogCategory.STORAGE, LOAD_FAILURE, e);
        }

        return bank;
    }

    /**
     * Splits on commas and trims each part. For example, " 10, 64 ,-3" gives (10, 64, -3), while
     * "1,2" or "a,b,c" gives null. split drops trailing empty strings, so "1,2,3," still parses.
     */
    private static BlockPos parsePos(String key) {
        final String[] parts = key.split(POS_SEPARATOR);
        if (parts.length != POS_PARTS) {
            return null;
        }

        try {
            return new BlockPos(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
