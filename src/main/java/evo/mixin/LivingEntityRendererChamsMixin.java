/*
 * Fills each living entity's render state with its chams data (ChamsEntityState) when the state
 * is extracted, and hands the entity's submits to a BatchingCollector while ChamsModule is on, so
 * every model submit of the entity reaches ChamsModule.submitModel with that state.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import evo.render.chams.BatchingCollector;
import evo.systems.base.modules.impl.render.ChamsModule;

import evo.access.ChamsEntityState;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererChamsMixin {
    @Shadow
    public abstract Identifier getTextureLocation(LivingEntityRenderState state);

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void evo$extractChamsData(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        ((ChamsEntityState) state).evo$setChamsData(entity.getId(), entity.getName().getString(), entity.getHealth(),
                entity.getMaxHealth(), getTextureLocation(state), (byte) ChamsModule.TargetKind.of(entity).ordinal());
    }

    @ModifyVariable(method = "submit", at = @At("HEAD"), argsOnly = true)
    private SubmitNodeCollector evo$wrapForChams(SubmitNodeCollector collector, @Local(argsOnly = true) LivingEntityRenderState state) {
        return ChamsModule.INSTANCE.isActive() ? BatchingCollector.wrap(collector, state) : collector;
    }
}
