// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    /** Submits the player's hands with what they hold, main hand first; the stand-in submits only the held items. */
    public void submitHandsWithItems(float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
            SubmitNodeCollector collector, net.minecraft.client.player.LocalPlayer player, int light) {
        float swing = player.getAttackAnim(partialTick);
        float pitch = player.getViewXRot(partialTick);
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            submitArmWithItem(player, partialTick, pitch, hand, hand == player.swingingArm ? swing : 0.0F, player.getItemInHand(hand), 0.0F,
                    poseStack, collector, light);
        }
    }

    private void submitArmWithItem(net.minecraft.client.player.AbstractClientPlayer player, float partialTick, float pitch,
            net.minecraft.world.InteractionHand hand, float swingProgress, net.minecraft.world.item.ItemStack stack, float equipProgress,
            com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector, int light) {
        net.minecraft.world.entity.HumanoidArm arm = hand == net.minecraft.world.InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        // The stand-in draws no bare arm: only a held item is placed and submitted.
        if (!stack.isEmpty()) {
            applyItemArmTransform(poseStack, arm, equipProgress);
            applyItemArmAttackTransform(poseStack, arm, swingProgress);
            renderItem(player, stack, arm == net.minecraft.world.entity.HumanoidArm.RIGHT
                    ? net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_LEFT_HAND, poseStack, collector, light);
        }
        poseStack.popPose();
    }

    /** Puts the hand low at its side in front of the eye; an unequipped item sinks out of view. */
    private void applyItemArmTransform(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.world.entity.HumanoidArm arm, float equipProgress) {
        poseStack.translate(arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? 0.5F : -0.5F, -0.5F - equipProgress * 0.6F, -0.7F);
    }

    /** Tips the held item forward and back over the swing; the stand-in's plain swing. */
    private void applyItemArmAttackTransform(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.world.entity.HumanoidArm arm, float swingProgress) {
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-60.0F * net.minecraft.util.Mth.sin(swingProgress * (float) Math.PI)));
    }

    /** How far a held map tilts for the view pitch; the stand-in keeps it level. */
    private float calculateMapTilt(float pitch) {
        return 0.0F;
    }

    private void renderMapHand(com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector, int light, net.minecraft.world.entity.HumanoidArm arm) {
    }

    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();
    private final net.minecraft.client.renderer.item.ItemStackRenderState itemStackRenderState = new net.minecraft.client.renderer.item.ItemStackRenderState();

    /** Submits a held item's model at the pose, without an outline. */
    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.SubmitNodeCollector collector, int light) {
        if (stack.isEmpty()) return;
        itemModelResolver.updateForLiving(itemStackRenderState, stack, context, entity);
        itemStackRenderState.submit(poseStack, collector, light, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
    }

}
