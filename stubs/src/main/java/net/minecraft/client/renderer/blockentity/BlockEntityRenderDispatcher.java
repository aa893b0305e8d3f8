// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: what the host's block-entity pass calls (see README).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Extracts and submits block entities. The stand-in has one renderer, which submits every block entity as a box of its
 * block and notes where that box lies.
 */
public class BlockEntityRenderDispatcher {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/chest/normal.png");
    /** Where each block entity's box was last submitted, in the level; for the stand-in host to report. */
    public final Map<BlockPos, AABB> submittedBoxes = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> S tryExtractRenderState(E blockEntity, float partialTick,
                                                                                          ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderState state = new BlockEntityRenderState();
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = Minecraft.getInstance().level.getBlockState(state.blockPos);
        state.lightCoords = LightCoordsUtil.getLightCoords(Minecraft.getInstance().level, state.blockPos);
        return (S) state;
    }

    /** Submits the block entity's box in the pose, which the caller has moved to the block (relative to the camera). */
    public <S extends BlockEntityRenderState> void submit(S renderState, PoseStack poseStack, SubmitNodeCollector nodeCollector,
                                                         CameraRenderState cameraRenderState) {
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        Vector3f low = pose.transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        Vector3f high = pose.transformPosition(1.0F, 1.0F, 1.0F, new Vector3f());
        Vec3 camera = cameraRenderState.pos;
        submittedBoxes.put(renderState.blockPos, new AABB(low.x + camera.x, low.y + camera.y, low.z + camera.z,
                high.x + camera.x, high.y + camera.y, high.z + camera.z));
        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TEXTURE), (box, buffer) -> {
        }); // the stand-in rasterizes nothing
    }
}
