/*
 * Moves and resizes the first-person hands by ViewModelModule's settings. Each arm's pose is
 * offset right after the arm pushes its own pose, and scaled once the arm has been placed in front
 * of the eye, so the scale pivots on the hand. While the editor can run, each hand's item is
 * submitted with its mask colour as outline, for ViewModelGridPass to pick it by.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.render.shader.ViewModelGridPass;
import evo.systems.base.modules.impl.render.ViewModelModule;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class ViewModelHandsMixin {
    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V", shift = At.Shift.AFTER, ordinal = 0))
    private void evo$offsetHand(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack poseStack, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        ViewModelModule.INSTANCE.apply(hand, poseStack);
    }

    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;applyItemArmTransform(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/entity/HumanoidArm;F)V", shift = At.Shift.AFTER))
    private void evo$scaleHand(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
            ItemStack stack, float equipProgress, PoseStack poseStack, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        ViewModelModule.INSTANCE.applyScale(hand, poseStack);
    }

    @ModifyArg(method = "renderItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V"),
            index = 4)
    private int evo$outlineForMask(int outlineColor, @Local(argsOnly = true) LivingEntity entity, @Local(argsOnly = true) ItemDisplayContext context) {
        if (!ViewModelModule.INSTANCE.canEdit()) return outlineColor;
        // The hand pass draws the right arm's item in FIRST_PERSON_RIGHT_HAND, the left's in FIRST_PERSON_LEFT_HAND.
        boolean mainArm = (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND) == (entity.getMainArm() == HumanoidArm.RIGHT);
        return ViewModelGridPass.maskColor(mainArm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }
}
