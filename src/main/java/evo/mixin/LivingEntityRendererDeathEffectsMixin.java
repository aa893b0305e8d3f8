/*
 * Tints the body of a Lightning victim of DeathEffects with its charring.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import evo.systems.base.modules.impl.render.DeathEffectsModule;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererDeathEffectsMixin {
    @ModifyReturnValue(method = "getModelTint", at = @At("RETURN"))
    private int evo$charredTint(int tint, @Local(argsOnly = true) LivingEntityRenderState state) {
        return DeathEffectsModule.INSTANCE.charredBodyTint(state.id, tint);
    }
}
