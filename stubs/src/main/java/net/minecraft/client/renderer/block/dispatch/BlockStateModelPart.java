// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: only what the mod calls (see README).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads culled by the given face, or those never culled for null. */
    List<BakedQuad> getQuads(Direction direction);
}
