/*
 * Holds back the local player's attacks, item uses and block breaking while a cosmetic owns the
 * mouse: the camera while it aims or photo gear is held, a spray being aimed, or the open skin
 * watch. Their modules take the clicks themselves through MouseButtonEvent.
 */
package evo.mixin;

import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.modules.impl.cosmetics.GraffitiModule;
import evo.systems.base.modules.impl.cosmetics.SkinWheelModule;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class InteractionBlockMixin {
    @Unique
    private static boolean evo$blocked() {
        return CameraModule.blocksInteraction() || GraffitiModule.blocksInteraction() || SkinWheelModule.blocksInteraction();
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void evo$blockAttack(CallbackInfoReturnable<Boolean> cir) {
        if (evo$blocked()) cir.setReturnValue(false);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void evo$blockUse(CallbackInfo ci) {
        if (evo$blocked()) ci.cancel();
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void evo$blockBreaking(boolean leftClick, CallbackInfo ci) {
        if (evo$blocked()) ci.cancel();
    }
}
