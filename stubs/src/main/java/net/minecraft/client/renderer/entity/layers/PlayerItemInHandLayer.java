// Stand-in for the host's net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.layers;

/** The items in a player's hands; the stand-in has no item models, so it submits nothing. */
public class PlayerItemInHandLayer {
    protected void submitArmWithItem(net.minecraft.client.renderer.entity.state.AvatarRenderState state,
            net.minecraft.client.renderer.item.ItemStackRenderState itemState, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.entity.HumanoidArm arm, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.SubmitNodeCollector collector, int light) {
    }
}
