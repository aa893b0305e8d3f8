/*
 * Feeds JumpResetAccuracy from the local player: each jump and each damage event the server
 * reports for it, at the player's tickCount.
 */
package evo.mixin;

import evo.systems.base.training.JumpResetAccuracy;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public class JumpResetMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"))
    private void evo$onJump(CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player) JumpResetAccuracy.INSTANCE.onJump(player.tickCount);
    }

    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void evo$onHurt(DamageSource damageSource, CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player) JumpResetAccuracy.INSTANCE.onHurt(player.tickCount, true);
    }
}
