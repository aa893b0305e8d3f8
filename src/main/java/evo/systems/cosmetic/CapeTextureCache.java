/*
 * Process-wide singleton that maps integer cape ids to texture identifiers in a concurrent map, so
 * lookups and updates may come from different threads.
 */
package evo.systems.cosmetic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class CapeTextureCache {

    private static final CapeTextureCache INSTANCE = new CapeTextureCache();
    private final Map<Integer, Identifier> texturesByCapeId = new ConcurrentHashMap<>();

    private CapeTextureCache() {}

    public static CapeTextureCache getInstance() {
        return INSTANCE;
    }

    public void put(int capeId, Identifier texture) {
        // A null texture removes the mapping instead, because ConcurrentHashMap rejects null
        // values and get already returns null for an absent id.
        if (texture == null) {
            texturesByCapeId.remove(capeId);
            return;
        }
        texturesByCapeId.put(capeId, texture);
    }

    public Identifier get(int capeId) {
        return texturesByCapeId.get(capeId);
    }

    public void clear() {
        texturesByCapeId.clear();
    }
}
