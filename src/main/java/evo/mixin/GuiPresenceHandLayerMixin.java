/*
 * Leaves out the items in the hands of a player posed to hold a GuiPresence window
 * (GuiPresenceModule.hidesHeldItems), so they don't poke through it.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.render.GuiPresenceModule;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerItemInHandLayer.class)
public abstract class GuiPresenceHandLayerMixin {
    @Inject(
            method =
                    "submitArmWithItem(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At("HEAD"),
            cancellable = true)
    private void evo$hideHeldItems(AvatarRenderState state, ItemStackRenderState itemState, ItemStack stack, HumanoidArm arm, PoseStack poseStack,
            SubmitNodeCollector collector, int light, CallbackInfo ci) {
        if (GuiPresenceModule.hidesHeldItems(state.id)) ci.cancel();
    }
}
