/*
 * Draws the equipped melee skin in place of a sword the local player holds, on their body model in
 * third person. It hooks the start of the arm-with-item submit, moves to the hand in the grip
 * CameraGearHandLayerMixin uses, and cancels vanilla once MeleeRenderer has drawn the skin.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.cosmetic.melee.MeleeRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerItemInHandLayer.class)
public abstract class MeleeSkinHandLayerMixin {
    @Inject(
            method =
                    "submitArmWithItem(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At("HEAD"),
            cancellable = true)
    private void evo$renderMeleeSkin(AvatarRenderState playerRenderState, ItemStackRenderState itemStackRenderState, ItemStack itemStack,
            HumanoidArm arm, PoseStack matrices, SubmitNodeCollector queue, int lightCoords, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // The equipped skin is the local player's own, so only their body model shows it.
        if (!MeleeSkinsModule.rendersThirdPerson(itemStack) || client.player == null || playerRenderState.id != client.player.getId()) return;
        AvatarRenderer<?> playerRenderer = client.getEntityRenderDispatcher().getPlayerRenderer(client.player);
        if (playerRenderer == null) return;
        matrices.pushPose();
        playerRenderer.getModel().translateToHand(playerRenderState, arm, matrices);
        matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0f));
        boolean drawn = MeleeRenderer.getInstance().renderThirdPerson(client.player, arm, matrices, queue, lightCoords);
        matrices.popPose();
        if (drawn) ci.cancel();
    }
}
