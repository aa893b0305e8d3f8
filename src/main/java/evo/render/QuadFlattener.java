/*
 * Replaces a list of generated quads with only its Z-facing quads when every other quad is no
 * deeper than EDGE_DEPTH along Z, and otherwise returns the list unchanged. flatten caches each
 * decision under the list's first quad, faceQuadsOf makes the decision, and isEdgeStrip measures
 * one quad.
 */
package evo.render;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/// Reduces generated quad lists to their Z-facing quads when every other quad is a thin edge strip.
public final class QuadFlattener {
    private static final float EDGE_DEPTH = 0.0626f;
    private static final int MIN_GENERATED_QUADS = 8;
    private static final int QUAD_VERTICES = 4;
    /**
     * Weak keys are compared by identity, so an entry lasts only while its first quad is still
     * reachable elsewhere.
     */
    private static final Map<BakedQuad, Flattened> FLATTENED = new MapMaker().weakKeys().makeMap();

    private QuadFlattener() {
    }

    public static List<BakedQuad> flatten(List<BakedQuad> quads) {
        if (quads.isEmpty()) return quads;

        var cacheKey = quads.getFirst();
        Flattened cached = FLATTENED.get(cacheKey);
        // A different size forces a recompute, but two lists that share both the first quad and
        // the size reuse one result.
        if (cached == null || cached.sourceSize() != quads.size()) {
            cached = new Flattened(quads.size(), faceQuadsOf(quads));
            FLATTENED.put(cacheKey, cached);
        }
        return cached.faces() == null ? quads : cached.faces();
    }

    private static List<BakedQuad> faceQuadsOf(List<BakedQuad> quads) {
        if (quads.size() < MIN_GENERATED_QUADS) return null;

        var faceQuads = new ArrayList<BakedQuad>();
        for (var quad : quads) {
            if (quad.direction().getAxis() == Direction.Axis.Z) faceQuads.add(quad);
            else if (!isEdgeStrip(quad)) return null;
        }
        // With no Z quads the list is left alone. For example, 10 quads made of 2 Z faces and 8
        // strips 0.0625 deep give a copy holding the two faces.
        return faceQuads.isEmpty() ? null : List.copyOf(faceQuads);
    }

    // A quad is an edge strip when its depth along Z is no more than EDGE_DEPTH.
    private static boolean isEdgeStrip(BakedQuad quad) {
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < QUAD_VERTICES; i++) {
            Vector3fc position = quad.position(i);
            minZ = Math.min(minZ, position.z());
            maxZ = Math.max(maxZ, position.z());
        }
        return maxZ - minZ <= EDGE_DEPTH;
    }

    private record Flattened(int sourceSize, List<BakedQuad> faces) {
    }
}
