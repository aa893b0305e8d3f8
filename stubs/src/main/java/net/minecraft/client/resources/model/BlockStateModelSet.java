// Stand-in for the host's net.minecraft.client.resources.model.BlockStateModelSet: only what the mod calls (see README).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The model of each block state. The stand-in bakes no models: every block but air is a unit cube, each face culled by its own side. */
public class BlockStateModelSet {
    private static final BlockStateModel CUBE = (random, parts) -> parts.add(side -> side == null ? List.of() : List.of(face(side)));

    public BlockStateModel get(BlockState state) {
        return state.isAir() ? null : CUBE;
    }

    /** The cube's face on that side, shaded and untinted. */
    private static BakedQuad face(Direction side) {
        int axis = side.getAxis().ordinal();
        Vector3fc[] corners = new Vector3fc[4];
        for (int i = 0; i < 4; i++) {
            float[] corner = new float[3];
            corner[axis] = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
            corner[(axis + 1) % 3] = i == 1 || i == 2 ? 1.0F : 0.0F;
            corner[(axis + 2) % 3] = i >= 2 ? 1.0F : 0.0F;
            corners[i] = new Vector3f(corner[0], corner[1], corner[2]);
        }
        return new BakedQuad(corners, side, new BakedQuad.MaterialInfo(-1, true));
    }
}
