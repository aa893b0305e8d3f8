// Stand-in for the host's net.minecraft.client.renderer.ItemInHandRenderer: only what the mod calls (see README).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    /** Submits a held item's model; the stand-in host has no item models, so nothing is submitted. */
    public void renderItem(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.item.ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.SubmitNodeCollector collector, int light) {
    }

}
