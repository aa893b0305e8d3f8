/*
 * Keeps tracked containers grouped first by dimension identifier and then by block position.
 * Mutations keep the structure tight: empty containers are never stored, and a dimension whose
 * last container is removed is dropped. Reads of an unknown dimension return an empty map instead
 * of null.
 */
package evo.systems.base.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class StorageBank {
    /**
     * Both the outer map and the inner maps are mutable HashMaps with no ordering.
     */
    private final Map<Identifier, Map<BlockPos, StorageContainer>> dimensions = new HashMap<>();

    /**
     * Returns the live map, so changes made through it skip the emptiness rules that put and
     * remove keep.
     */
    public Map<Identifier, Map<BlockPos, StorageContainer>> getDimensions() {
        return dimensions;
    }

    /**
     * Putting an empty container works like remove, so an empty container never sits in the bank.
     */
    public void put(Identifier identifier, BlockPos pos, StorageContainer container) {
        if (container.isEmpty()) {
            remove(identifier, pos);
            return;
        }

        // Stores pos.immutable(), so a mutable position that the caller reuses cannot later change
        // the stored key.
        dimensions
                .computeIfAbsent(identifier, ignored -> new HashMap<>())
                .put(pos.immutable(), container);
    }

    public void remove(Identifier identifier, BlockPos pos) {
        final Map<BlockPos, StorageContainer> dimension = dimensions.get(identifier);
        if (dimension == null) {
            return;
        }

        dimension.remove(pos);
        // The emptied dimension is removed so the outer map only holds dimensions that still have
        // containers.
        if (dimension.isEmpty()) {
            dimensions.remove(identifier);
        }
    }

    public Map<BlockPos, StorageContainer> getDimension(Identifier identifier) {
        // The fallback map is an immutable empty map, so callers must not write into it.
        return dimensions.getOrDefault(identifier, Collections.emptyMap());
    }

    public void clear() {
        dimensions.clear();
    }
}
