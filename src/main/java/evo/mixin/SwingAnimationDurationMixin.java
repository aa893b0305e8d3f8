/*
 * Lets SwingAnimationModule change how long the local player's arm swing lasts. Vanilla computes
 * the duration first, and that value, together with the swinging hand, is passed to swingDuration,
 * whose result becomes the new return value.
 */
package evo.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import evo.systems.base.modules.impl.render.SwingAnimationModule;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class SwingAnimationDurationMixin {
    @Inject(method = "getCurrentSwingDuration()I", at = @At("RETURN"), cancellable = true)
    private void evo$localSwingDuration(CallbackInfoReturnable<Integer> callback) {
        // Only render-thread calls are changed; calls from other threads keep the vanilla value.
        if (!RenderSystem.isOnRenderThread()) return;
        LivingEntity entity = (LivingEntity) (Object) this;
        if (entity != Minecraft.getInstance().player) return;
        // A null swingingArm falls back to the main hand.
        InteractionHand hand = entity.swingingArm == null ? InteractionHand.MAIN_HAND : entity.swingingArm;
        callback.setReturnValue(SwingAnimationModule.INSTANCE.swingDuration(callback.getReturnValueI(), hand));
    }
}
