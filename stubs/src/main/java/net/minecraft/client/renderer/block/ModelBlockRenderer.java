// Stand-in for the host's net.minecraft.client.renderer.block.ModelBlockRenderer: what the host's block pass calls (see README).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/** Writes blocks into terrain vertices. The stand-in bakes no models, so it writes each block as a full cube. */
public class ModelBlockRenderer {
    /**
     * Writes the block's faces as a unit cube in the pose, which the caller has moved to the block: with cull, only the
     * faces whose neighbour leaves them in view. Each face is lit by the light of the position in front of it.
     */
    public void tesselateBlock(BlockAndTintGetter level, List<BlockStateModelPart> parts, BlockState state, BlockPos pos,
                               PoseStack poseStack, VertexConsumer buffer, boolean cull, int overlay) {
        Matrix4f pose = poseStack.last().pose();
        for (Direction face : Direction.values()) {
            BlockPos front = pos.relative(face);
            if (cull && level.getBlockState(front).isViewBlocking(level, front)) continue;
            int light = LightCoordsUtil.getLightCoords(level, front);
            int axis = face.getAxis().ordinal();
            float[] corner = new float[3];
            corner[axis] = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F : 0.0F;
            for (int i = 0; i < 4; i++) {
                corner[(axis + 1) % 3] = i == 1 || i == 2 ? 1.0F : 0.0F;
                corner[(axis + 2) % 3] = i >= 2 ? 1.0F : 0.0F;
                buffer.addVertex(pose, corner[0], corner[1], corner[2]).setColor(-1)
                        .setUv(corner[(axis + 1) % 3], corner[(axis + 2) % 3]).setUv1(overlay & 0xFFFF, overlay >> 16)
                        .setUv2(light & 0xFFFF, light >> 16).setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }
}
