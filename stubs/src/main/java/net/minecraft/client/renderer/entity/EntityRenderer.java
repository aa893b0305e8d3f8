// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;

/** Turns an entity into a render state each frame and submits what the state shows: here only its name tag. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    /** Name tags are shown up to 64 blocks from the camera. */
    private static final double NAME_TAG_RANGE_SQ = 64.0 * 64.0;

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what the frame draws of the entity into its state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.id = entity.getId();
        net.minecraft.world.phys.Vec3 position = entity.getPosition(partialTick);
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.distanceToCameraSq = Minecraft.getInstance().getEntityRenderDispatcher().distanceToSqr(entity);
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? getNameTag(entity) : null;
        state.nameTagAttachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getYRot());
    }

    /** Other entities than the one the camera follows show their name within range. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity != Minecraft.getInstance().getCameraEntity() && distanceToCameraSq < NAME_TAG_RANGE_SQ;
    }

    protected Component getNameTag(T entity) {
        return entity.getDisplayName();
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) submitNameTag(state, poseStack, collector, camera);
    }

    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords, camera);
    }
}
