/*
 * PatPat on the patted entity: its name tag is cleared from the extracted render state while
 * PatPatModule hides it, and its pose is scaled about its feet by PatManager's squash.
 */
package evo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.pat.PatManager;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererPatMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void evo$hidePattedNameTag(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        if (PatPatModule.INSTANCE.hidesNameTag() && PatManager.getInstance().isPatted(entity.getId())) state.nameTag = null;
    }

    @Inject(method = "submit", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;scale(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            shift = At.Shift.AFTER))
    private void evo$squashPatted(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera,
            CallbackInfo ci) {
        poseStack.scale(1.0F, PatManager.getInstance().squash(state.id), 1.0F);
    }
}
