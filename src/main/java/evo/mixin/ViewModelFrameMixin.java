/*
 * Starts ViewModelModule's frame with the hands' projection, as the hand pass hands it to the GPU
 * and before any hand is drawn, so the module projects the hands it moves with the same matrix.
 * The hands' prepared frame is captured by ViewModelGridPass (their outlines into its pick mask)
 * before the frame runs.
 */
package evo.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import evo.render.shader.ViewModelGridPass;
import evo.systems.base.modules.impl.render.ViewModelModule;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(GameRenderer.class)
public abstract class ViewModelFrameMixin {
    @ModifyArg(method = "renderItemInHand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private Matrix4f evo$beginHandFrame(Matrix4f projection) {
        ViewModelModule.INSTANCE.beginFrame(projection);
        return projection;
    }

    @WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/feature/FeatureRenderDispatcher$PreparedFrame;execute()V"))
    private void evo$captureHands(FeatureRenderDispatcher.PreparedFrame frame, Operation<Void> execute) {
        ViewModelGridPass.capture(frame);
        execute.call(frame);
    }
}
