/*
 * Optimization's Entity LOD: a living entity farther from the camera than the LOD distance is
 * submitted without its layers (armour, held items, cape, cosmetics), only its body model.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.systems.base.modules.impl.render.OptimizationModule;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererLodMixin {
    @WrapWithCondition(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/layers/RenderLayer;submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILjava/lang/Object;FF)V"))
    private boolean evo$entityLod(RenderLayer<?, ?> layer, PoseStack poseStack, SubmitNodeCollector collector, int light, Object layerState,
                                  float yRot, float xRot, @Local(argsOnly = true) LivingEntityRenderState state) {
        return !OptimizationModule.INSTANCE.entityLodFar(state.distanceToCameraSq, state instanceof AvatarRenderState);
    }
}
