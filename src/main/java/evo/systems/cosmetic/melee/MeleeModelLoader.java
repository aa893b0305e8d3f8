/*
 * Loads melee skin models on background threads and caches the baked result by geometry key. get
 * returns the cached model or starts a load and returns null, so callers poll until it appears.
 * preload lets only one thread per key run, and each load reads the geometry and animation
 * resources, bakes them and stores them. It then evicts all other entries except the equipped
 * skin's. definition parses geometry on the caller's thread without caching.
 */
package evo.systems.cosmetic.melee;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.cosmetic.geo.GeoModel;
import evo.systems.cosmetic.geo.GeometryParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Async loader and cache for baked melee skin models keyed by geometry key. */
public final class MeleeModelLoader {

    private static final String LOAD_FAILURE = "Failed to load melee skin model {}";
    private static final String LOADER_THREAD = "evo-melee-loader";

    /**
     * Both sets are shared across loader threads; LOADING holds keys with a load in flight.
     */
    private static final Map<String, MeleeModel> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();

    private MeleeModelLoader() {
    }

    /** Baked model when ready, or null while loading or on failure. */
    public static MeleeModel get(MeleeSkin skin) {
        if (skin == null) return null;
        MeleeModel model = CACHE.get(skin.getGeometryKey());
        if (model == null) {
            // A miss starts a load, so the first call for a skin always returns null.
            preload(skin);
        }
        return model;
    }

    /** Parsed geometry definition for a skin, or null when missing or unreadable. */
    public static GeoModel definition(MeleeSkin skin) {
        if (skin == null) return null;
        try {
            // Runs on the calling thread and does not touch the cache.
            String geo = read(skin.modelResource());
            return geo == null ? null : GeometryParser.parse(geo);
        } catch (Exception ex) {
            EvoLog.warn(LogCategory.COSMETIC, LOAD_FAILURE, skin.getGeometryKey(), ex);
            return null;
        }
    }

    /** Starts an async load unless cached or already in flight. */
    public static void preload(MeleeSkin skin) {
        if (skin == null) {
            return;
        }
        if (CACHE.containsKey(skin.getGeometryKey())
                || !LOADING.add(skin.getGeometryKey())) {
            return;
        }
        Thread loader = new Thread(() -> load(skin), LOADER_THREAD);
        // A daemon thread does not keep the JVM alive if a load is still running at exit.
        loader.setDaemon(true);
        loader.start();
    }

    private static void load(MeleeSkin skin) {
        try {
            String geo = read(skin.modelResource());
            String anim = read(skin.animationResource());
            if (geo == null || anim == null) {
                // A missing resource returns without logging or caching, so a later get starts
                // another attempt.
                return;
            }
            GeoModel model = GeometryParser.parse(geo);
            if (model == null) {
                return;
            }
            CACHE.put(skin.getGeometryKey(), MeleeModel.bake(model, anim));
            // After eviction the cache keeps only this key and the equipped skin's key.
            evict(skin.getGeometryKey());
        } catch (Exception ex) {
            EvoLog.warn(LogCategory.COSMETIC, LOAD_FAILURE, skin.getGeometryKey(), ex);
        } finally {
            // Always releases the key, even on failure, so the skin can be loaded again.
            LOADING.remove(skin.getGeometryKey());
        }
    }

    /** Drops every cached model except the given key and the equipped skin's. */
    private static void evict(String keep) {
        MeleeSkin equipped = MeleeSkinCatalog.equipped();
        String keepEquipped = equipped == null ? null : equipped.getGeometryKey();
        var it = CACHE.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals(keep) && !key.equals(keepEquipped)) {
                // Removing through the key-set iterator deletes the entry from the concurrent map
                // without a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    private static String read(String resource) throws Exception {
        try (InputStream in = MeleeModelLoader.class.getResourceAsStream(resource)) {
            // getResourceAsStream gives null for an absent resource; try-with-resources skips
            // closing a null stream.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
