// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    /** Submits the player's hands with what they hold, main hand first; the stand-in draws no hands. */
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
    }

    private void applyItemArmTransform(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.world.entity.HumanoidArm arm, float equipProgress) {
    }

    private void applyItemArmAttackTransform(com.mojang.blaze3d.vertex.PoseStack poseStack, net.minecraft.world.entity.HumanoidArm arm, float swingProgress) {
    }

    /** How far a held map tilts for the view pitch; the stand-in keeps it level. */
    private float calculateMapTilt(float pitch) {
        return 0.0F;
    }

    private void renderMapHand(com.mojang.blaze3d.vertex.PoseStack poseStack, SubmitNodeCollector collector, int light, net.minecraft.world.entity.HumanoidArm arm) {
    }

    /** Submits a held item's model; the stand-in host has no item models, so nothing is submitted. */
    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.SubmitNodeCollector collector, int light) {
    }

}
