/*
 * Where the feature render dispatcher draws the staged vertex buffer, hands ChamsRecorder that
 * buffer and the lightmap, so the chams mask can reuse the entity vertices drawn into it.
 */
package evo.mixin;

import evo.render.chams.ChamsRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.class)
public class FeatureRenderDispatcherChamsMixin {
    @Shadow
    @Final
    private StagedVertexBuffer stagedVertexBuffer;

    @Inject(method = "renderAllFeatures", at = @At("HEAD"))
    private void evo$chamsFrameContext(CallbackInfo ci) {
        ChamsRecorder.captureFrameContext(this.stagedVertexBuffer, Minecraft.getInstance().gameRenderer.lightTexture().getTextureView());
    }
}
