/*
 * Brackets the render of every model submit, so ChamsRecorder can measure the vertex range the
 * model appends to the staged vertex buffer and reuse it for the chams mask.
 */
package evo.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import evo.render.chams.ChamsRecorder;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelFeatureRenderer.class)
public class ModelFeatureRendererChamsMixin {
    @Inject(method = "renderModel", at = @At("HEAD"))
    private void evo$beginModel(CallbackInfo ci, @Local(argsOnly = true) ModelFeatureRenderer.Submit<?> submit) {
        ChamsRecorder.beginModelRender(submit);
    }

    @Inject(method = "renderModel", at = @At("RETURN"))
    private void evo$endModel(CallbackInfo ci) {
        ChamsRecorder.endModelRender();
    }
}
