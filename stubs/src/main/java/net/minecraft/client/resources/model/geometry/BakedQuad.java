// Stand-in for the host's net.minecraft.client.resources.model.geometry.BakedQuad: only what the mod calls (see README).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One textured face of a baked model: four corner positions in block units, its facing and how it is tinted and shaded. */
public record BakedQuad(Vector3fc[] positions, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int index) {
        return positions[index];
    }

    /** tintIndex -1 means untinted. */
    public record MaterialInfo(int tintIndex, boolean shade) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
