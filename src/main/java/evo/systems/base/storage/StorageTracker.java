/*
 * Single shared tracker that keeps one StorageBank per world or server and stores it as a JSON
 * file named after that world. Public methods first make sure the bank for the current world is
 * loaded. capture then records or clears a container and saves straight away. The query methods
 * summarise one dimension's contents. handleBlockChange drops a record when the block at its
 * position no longer matches the stored type.
 */
package evo.systems.base.storage;

import evo.Evolution;
import evo.util.MinecraftAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public enum StorageTracker implements MinecraftAccess {
    INSTANCE;

    private static final String DIRECTORY_NAME = "StorageTracker";
    private static final String FILE_EXTENSION = ".json";
    private static final String SINGLEPLAYER_PREFIX = "sp-";
    /**
     * Every character outside letters, digits, dot, underscore and hyphen is replaced with an
     * underscore, so the world key can be used as a file name.
     */
    private static final String UNSAFE_CHARACTERS = "[^a-zA-Z0-9._-]";
    private static final String SAFE_REPLACEMENT = "_";
    private static final String KEY_SEPARATOR = "|";

    /**
     * Replaced as a whole whenever the world key changes. Leaving a world does not clear it.
     */
    private StorageBank bank = new StorageBank();
    /**
     * Null until a world with a usable key has been loaded. save and capture do nothing while it
     * is null.
     */
    private String loadedKey;

    /**
     * Reloads only when the key differs from the loaded one. With no level, or with no server of
     * either kind, the current bank is kept unchanged.
     */
    public void ensureLoaded() {
        if (mc.level == null) {
            return;
        }

        final String key = worldKey();
        if (key == null || key.equals(loadedKey)) {
            return;
        }

        this.bank = StorageBankCodec.load(fileFor(key), mc.level.registryAccess());
        this.loadedKey = key;
    }

    public void capture(Identifier identifier, BlockPos pos, String type, List<ItemStack> items) {
        ensureLoaded();
        if (loadedKey == null || identifier == null) {
            return;
        }

        // An empty item list removes the record instead of storing an empty container. The items
        // list is kept by reference and stamped with the current wall-clock time.
        if (items.isEmpty()) {
            bank.remove(identifier, pos);
        } else {
            bank.put(identifier, pos, new StorageContainer(items, type, System.currentTimeMillis()));
        }
        // Saves after every capture, so each capture rewrites the whole file.
        save();
    }

    public void save() {
        if (mc.level == null || loadedKey == null) {
            return;
        }

        final File directory = new File(Evolution.DIRECTORY, DIRECTORY_NAME);
        // If the directory is missing and cannot be created, nothing is saved and no error is
        // reported.
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }

        StorageBankCodec.save(bank, fileFor(loadedKey), mc.level.registryAccess());
    }

    /**
     * Groups stacks by item id plus the hash of their component patch, keeping the first stack
     * seen as a sample. For example, 32 and 16 of the same plain item in two chests give one entry
     * with count 48 and containers 2. The container count is taken per Item, so variants of one
     * item with different components each report the item's total container count.
     */
    public List<StoredStack> aggregate(Identifier identifier) {
        final Map<String, ItemStack> sample = new LinkedHashMap<>();
        final Map<String, long[]> totals = new LinkedHashMap<>();
        final Map<String, Item> items = new LinkedHashMap<>();

        for (final StorageContainer container : bank.getDimension(identifier).values()) {
            for (final ItemStack stack : container.getItems()) {
                final String key = stackKey(stack);
                sample.putIfAbsent(key, stack);
                items.putIfAbsent(key, stack.getItem());
                final long[] total = totals.computeIfAbsent(key, ignored -> new long[1]);
                // Counts are summed as longs, so large totals across many containers do not
                // overflow an int.
                total[0] += stack.getCount();
            }
        }

        final List<StoredStack> result = new ArrayList<>(sample.size());
        for (final Map.Entry<String, ItemStack> entry : sample.entrySet()) {
            final String key = entry.getKey();
            result.add(new StoredStack(
                    entry.getValue(),
                    totals.get(key)[0],
                    countContainers(identifier, items.get(key))));
        }
        return result;
    }

    /**
     * Each position is listed at most once, because the inner loop stops at the first matching
     * stack.
     */
    public List<BlockPos> findPositions(Identifier identifier, Item item) {
        final List<BlockPos> positions = new ArrayList<>();
        for (final Map.Entry<BlockPos, StorageContainer> entry : bank.getDimension(identifier).entrySet()) {
            for (final ItemStack stack : entry.getValue().getItems()) {
                if (stack.getItem() != item) {
                    continue;
                }

                positions.add(entry.getKey());
                break;
            }
        }
        return positions;
    }

    /**
     * Same walk as findPositions, but it counts matching containers instead of collecting their
     * positions.
     */
    public int countContainers(Identifier identifier, Item item) {
        int count = 0;
        for (final StorageContainer container : bank.getDimension(identifier).values()) {
            for (final ItemStack stack : container.getItems()) {
                if (stack.getItem() != item) {
                    continue;
                }

                count++;
                break;
            }
        }
        return count;
    }

    public int containerCount(Identifier identifier) {
        return bank.getDimension(identifier).size();
    }

    /**
     * Compares only the registry path of the new block with the stored type and ignores the
     * namespace. For example, a record with type "chest" is removed once the block becomes "air".
     * This method does not call ensureLoaded, so it works on whatever bank is currently loaded.
     */
    public void handleBlockChange(Identifier identifier, BlockPos pos, Block newBlock) {
        final StorageContainer existing = bank.getDimension(identifier).get(pos);
        if (existing == null) {
            return;
        }

        final String newId = BuiltInRegistries.BLOCK.getKey(newBlock).getPath();
        if (!newId.equals(existing.getType())) {
            bank.remove(identifier, pos);
            save();
        }
    }

    /**
     * The key is the item's registry id, then "|", then the hash code of its component patch.
     * Stacks whose ids and patch hashes are equal merge in aggregate.
     */
    private static String stackKey(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + KEY_SEPARATOR
                + stack.getComponentsPatch().hashCode();
    }

    private File fileFor(String key) {
        return new File(new File(Evolution.DIRECTORY, DIRECTORY_NAME), key + FILE_EXTENSION);
    }

    /**
     * A multiplayer server's address wins over the integrated server. Singleplayer worlds get the
     * "sp-" prefix, so "My World" becomes "sp-My_World". It returns null when neither server
     * exists.
     */
    private String worldKey() {
        String raw = null;
        final ServerData server = mc.getCurrentServer();
        if (server != null) {
            raw = server.ip;
        } else {
            final IntegratedServer integrated = mc.getSingleplayerServer();
            if (integrated != null) {
                raw = SINGLEPLAYER_PREFIX + integrated.getWorldData().getLevelName();
            }
        }

        if (raw == null) {
            return null;
        }
        return raw.replaceAll(UNSAFE_CHARACTERS, SAFE_REPLACEMENT);
    }
}
